package de.solnotor.bpc.core.filestorage.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ItemRestriction;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.filestorage.FileStorageService;
import de.solnotor.bpc.api.filestorage.FileStorageSyncDto;
import de.solnotor.bpc.api.filestorage.FileStorageSyncResultDto;
import de.solnotor.bpc.api.filestorage.FileStoreItem;
import de.solnotor.bpc.api.filestorage.FileStoreItemCreateFromReferenceDto;
import de.solnotor.bpc.api.filestorage.FileStoreItemPutDto;
import de.solnotor.bpc.api.filestorage.FileStoreItems;
import de.solnotor.bpc.api.filestorage.FileUploadedResponseDto;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.ItemRestrictionFactory;
import de.solnotor.bpc.core.multipart.UploadedFileImpl;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.StringUtil;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.BundleContext;

/**
 * REST endpoint for storing, retrieving, updating and deleting files through the configured
 * file storage backend connections.
 */
// ## Tag ##
@Path("file-storage")
@Tag(name = "File Storage API", description = "File storage endpoints provide functionality to store files and binary data through configured file storage backend connections.\n")
public class FileStorageEndpoint {

  private static final Logger LOGGER = LogManager.getLogger(FileStorageEndpoint.class);

  /**
   * Kept so that onStartup can create the service trackers.
   */
  private final BundleContext bundleContext;

  /**
   * Not final because it is assigned in onStartup rather than in the constructor.
   */
  private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

  private BpcServicesTracker<FileStorageService> fileStorageServiceTracker;

  private BpcServicesTracker<ModuleManager> moduleManagerTracker;


  // ** DTOs **

  public record DownloadUrlDto(String url) {
  }

  public FileStorageEndpoint(BundleContext bundleContext) {
    LOGGER.info("FileStorageEndpoint bundleContext={}", bundleContext);
    this.bundleContext = bundleContext;
  }

  // ## Lifecycle Methods ##
  public void onStartup() {
    LOGGER.info("onStartup");
    // The trackers exist only after onStartup. Until then the tracker fields are null, so requests
    // need startup to have run first.
    errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    fileStorageServiceTracker = new BpcServicesTracker<>(bundleContext, FileStorageService.class);
    moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
  }

  public void onShutdown() {
    LOGGER.info("onShutdown");

    BpcServicesTracker.stopAll(this);
  }

  /**
   * Returns the file item DTO (file metadata) for the requested file ID.
   *
   * @param fileId the ID of the requested file
   * @return the file metadata with HTTP status code 200
   * <p>
   *   or
   * <p>
   *   the error response if a validation or other occurs
   */
  // ## GET /file-storage/file/:fileId (get file metadata) ##
  @GET
  @Path("file/{fileId}")
  @Produces(MediaType.APPLICATION_JSON)
  @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
  @BpcUserSessionRequired
  // ## Swagger ##
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "OK", content = @Content(mediaType = "application/json", schema = @Schema(implementation = FileStoreItem.class))),
      @ApiResponse(responseCode = "400", description = "File ID parameter is missing."),
      @ApiResponse(responseCode = "403", description = "The user has no read permission for the file."),
      @ApiResponse(responseCode = "404", description = "The requested file does not exist.")
  })
  // ## Auto-Doc ##
  @OperationDescription(
          summary = "Retrieves metadata of a file in the file storage.",
          description = "Retrieves metadata of a file in the file storage."
  )
  // ## Auto-Doc ##
  @ReturnDescription("Returns the metadata of the requested file in JSON format.")
  public Response getFileInformation(@Parameter(description = "The File ID") @PathParam("fileId") String fileId,
                                     @Context UserSession userSession,
                                     @Context HttpHeaders hh) {
    LOGGER.debug("getFileInformation fileId={}", fileId);

    // A null or empty file ID is rejected before the service is called.
    if (StringUtil.isNullOrEmpty(fileId)) {
      return createValidationErrorResponse("Missing Parameter: fileId", hh);
    }

    try {
      // The service decides whether the item exists and whether this session may read it. Its
      // exceptions become the 403 and 404 error responses.
      FileStoreItem fileItem = fileStorageServiceTracker.getService().getItem(fileId, userSession, true);
      return Response.ok(fileItem, MediaType.APPLICATION_JSON).build();
    } catch (Exception e) {
      LOGGER.error("get file store item failed", e);
      return ErrorResponse.forException(e)
              .languageFrom(hh)
              .usingTracker(errorResponseServiceTracker)
              .build();
    }
  }

  /**
   * Returns an array containing metadata objects for the files stored in the file storage.
   *
   * @param backendConnectionId optional parameter to specify the storage service configuration//connection ID
   * @param bucket              optional parameter to specify the bucket containing the files
   * @param start               This parameter is used to get the N+1 slice of records.
   *                            Records from 0 to N (start + limit) equals smallest N records based on sort.
   *                            If no parameter is passed, records 0 to 1000 are returned.
   * @param limit               Maximum number of records to return. By default, 1000 records are returned
   * @param sort                optional value (ExtJS sort-JSON) indicating what sorting is done on the queried records
   * @param userSession         the user session
   * @return an array containing the file metadata
   * <p>
   *   or
   * <p>
   *   the error response if a validation or other occurs
   */
  // ## GET /file-storage/files (get file metadata list) ##
  @GET
  @Path("files")
  @Produces(MediaType.APPLICATION_JSON)
  @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
  @BpcUserSessionRequired
  // ## Swagger ##
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "OK", content = @Content(mediaType = "application/json", schema = @Schema(implementation = FileStoreItems.class)))
  })
  // ## Auto-Doc ##
  @OperationDescription(
          summary = "Retrieves a list of file metadata in the file storage.",
          description = "Retrieves a list of file metadata in the file storage."
  )
  // ## Auto-Doc ##
  @ReturnDescription("Returns a JSON array containing metadata for files stored in the object store bucket.")
  public Response getFileList(@Parameter(description = "The file storage backend connection ID (optional)") @QueryParam("backendConnectionId") @DefaultValue("") String backendConnectionId,
                              @Parameter(description = "The object stores bucket name (optional)") @QueryParam("bucket") @DefaultValue("") String bucket,
                              @Parameter(description = "first record to be read (optional, default = 0)") @QueryParam("start") @DefaultValue("0") Integer start,
                              @Parameter(description = "number of records to read (optional, default = 1000, max. 10.000)") @QueryParam("limit") @DefaultValue("1000") Integer limit,
                              @Parameter(description = "sort instruction (ExtJS-JSON) (optional)") @QueryParam("sort") @DefaultValue("") String sort,
                              @Context UserSession userSession,
                              @Context HttpHeaders hh) {
    LOGGER.debug("getFileList backendConnectionId={}, bucket={}, start={}, limit={}", backendConnectionId, bucket, start, limit);

    try {
      // start, limit, backendConnectionId, bucket and sort are passed through unchecked. The
      // defaults of 0, 1000 and empty strings apply only when a parameter is absent.
      FileStoreItems fileItems = fileStorageServiceTracker.getService().getItems(start, limit, backendConnectionId, bucket, sort, userSession);
      return Response.ok(fileItems, MediaType.APPLICATION_JSON).build();
    } catch (Exception e) {
      LOGGER.error("get file store items failed", e);
      return ErrorResponse.forException(e)
              .languageFrom(hh)
              .usingTracker(errorResponseServiceTracker)
              .build();
    }
  }

  /**
   * Downloads the file with the given ID from the file storage.
   * The returned response depends on the {@code 'fileStorageDownloadThroughBpc'} flag.
   * <ul>
   *   <li><b>false</b> -> Redirects to a presigned URL to the file in the object store.</li>
   *   <li><b>true</b> -> The bytes are loaded from the object store then returned in the response body.</li>
   * </ul>
   *
   * @param fileId      the ID of the file to be downloaded
   * @param inline      if true, the content-disposition header is set to 'inline', otherwise 'attachment'
   * @param userSession the user session
   * @return the download response
   * <p>
   *   or
   * <p>
   *   the error response if a validation or other occurs
   */
  @GET
  @Path("download/{fileId}")
  @Produces(MediaType.APPLICATION_JSON)
  @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
  @BpcUserSessionRequired
  // ## Swagger ##
  @ApiResponses({
      @ApiResponse(responseCode = "307", description = "Redirect to download"),
      @ApiResponse(responseCode = "400", description = "File ID parameter is missing."),
      @ApiResponse(responseCode = "403", description = "The user has no read permission to request a download."),
      @ApiResponse(responseCode = "404", description = "The requested file does not exist.")
  })
  // ## Auto-Doc ##
  @OperationDescription(
          summary = "Downloads the requested file from the file storage.",
          description = "Downloads the requested file from the file storage.\n\n" +
                  "This is done by redirecting to a presigned download URL or streaming the cloud file content (depending on the option 'fileStorageDownloadThroughBpc').\n"
  )
  // ## Auto-Doc ##
  @ReturnDescription("The requested file as a download.")
  public Response downloadFile(@Parameter(description = "The File ID") @PathParam("fileId") String fileId,
                               @Parameter(description = "If true, the content-disposition header is set to 'inline', otherwise 'attachment'.") @QueryParam("inline") @DefaultValue("false") String inline,
                               @Context UserSession userSession,
                               @Context HttpHeaders hh) {
    LOGGER.debug("downloadFile fileId={}", fileId);

    if (StringUtil.isNullOrEmpty(fileId)) {
      return createValidationErrorResponse("Missing Parameter: fileId", hh);
    }

    // Only "true" in any letter case enables inline. Every other value, such as "1" or "yes",
    // gives an attachment disposition.
    boolean bIsInline = "true".equalsIgnoreCase(inline);

    try {
      return fileStorageServiceTracker.getService().createDownloadResponse(fileId, bIsInline, userSession);
    } catch (SystemException | URISyntaxException ex) {
      return ErrorResponse.forException(ex)
              .languageFrom(hh)
              .usingTracker(errorResponseServiceTracker)
              .build();
    }
  }

  /**
   * Returns the URL to the file.
   * <p>
   * Depending on the {@code 'fileStorageDownloadThroughBpc'} flag this URL either is a presigned URL or the URL of the download endpoint
   * and should normally be used to download the file.
   *
   * @param fileId      the ID of the file to be downloaded
   * @param inline      if true, the content-disposition header is set to 'inline', otherwise 'attachment'
   * @param servletRequest the servlet request
   * @param userSession the user session
   * @return the download URL with HTTP status code 200
   * <p>
   *   or
   * <p>
   *   the error response if a validation or other occurs
   */
  // ## GET /file-storage/download-url/:fileId (get download url) ##
  @GET
  @Path("download-url/{fileId}")
  @Produces(MediaType.APPLICATION_JSON)
  @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
  @BpcUserSessionRequired
  // ## Swagger ##
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "Download URL", content = @Content(mediaType = "application/json", schema = @Schema(implementation = DownloadUrlDto.class))),
      @ApiResponse(responseCode = "400", description = "File ID parameter is missing."),
      @ApiResponse(responseCode = "403", description = "The user has no read permission to request a download."),
      @ApiResponse(responseCode = "404", description = "The requested file does not exist.")
  })
  // ## Auto-Doc ##
  @OperationDescription(
          summary = "Get a download URL for the requested file from the file storage.",
          description = "Get a download URL for the requested file from the file storage.\n\n" +
                  "The return body is a presigned download URL to the file or the url of the download endpoint (depending on the option 'fileStorageDownloadThroughBpc').\n"
  )
  // ## Auto-Doc ##
  @ReturnDescription("A temporary valid download url for the requested file.")
  public Response getDownloadURL(@Parameter(description = "The File ID") @PathParam("fileId") String fileId,
                                  @Parameter(description = "If true, the content-disposition header is set to 'inline', otherwise 'attachment'.") @QueryParam("inline") @DefaultValue("false") String inline,
                                  @Context HttpServletRequest servletRequest,
                                  @Context UserSession userSession,
                                  @Context HttpHeaders hh
  ) {
    LOGGER.debug("getDownloadURL fileId={}", fileId);

    if (StringUtil.isNullOrEmpty(fileId)) {
      return createValidationErrorResponse("Missing Parameter: fileId", hh);
    }

    // Same rule as in downloadFile: only "true" in any letter case counts as inline.
    boolean bIsInline = "true".equalsIgnoreCase(inline);

    try {
      FileStorageService fss = fileStorageServiceTracker.getService();

      // Presigned URLs point straight at the object store. When downloads go through BPC, the URL
      // instead points back at the download endpoint of this server, which streams or redirects on
      // its own.
      if (!fss.isDownloadThroughBpcSet(fileId, userSession)) {
        // return a presigned download URL
        URL presignedUrl = fss.getPresignedDownloadUrl(fileId, bIsInline, userSession);
        // The presigned URL is returned as its string form inside the DTO.
        DownloadUrlDto result = new DownloadUrlDto(presignedUrl.toString());

        return Response.ok(result).build();
      }

      // the BPC endpoint URI
      String reqUri = servletRequest.getRequestURI();
      // The query string is carried over so that the inline flag from this request reaches the
      // download endpoint. Without it, the returned URL would always serve the file as an
      // attachment.
      String queryString = servletRequest.getQueryString();
      if (!StringUtil.isNullOrEmpty(queryString)) {
        reqUri += "?" + queryString;
      }

      String downloadUri = getDirectBpcDownloadUrl(reqUri);
      DownloadUrlDto result = new DownloadUrlDto(downloadUri);

      return Response.ok(result).build();
    } catch (SystemException ex) {
      return ErrorResponse.forException(ex)
              .languageFrom(hh)
              .usingTracker(errorResponseServiceTracker)
              .build();
    }
  }

  /**
   * Adds a new file to the object store and database - based on the input stream.
   * The necessary metadata is passed as multipart form data besides the file itself.
   * The following properties need to be defined:
   *
   * <ul>
   * <li>backendConnectionId : the file storage backend ID
   * <li>readRestriction : the read restriction
   * <li>writeRestriction : the write restriction
   * </ul>
   *
   * The restrictions use the following format:
   * <pre>
   * {@code
   *  {
   *      "user": "example_user",
   *      "organisations": [ "DEFAULT" ],
   *      "roles": [ "expert", "advanced", "beginner" ],
   *      "rights": [ "loadModule_monitor" ]
   *   }
   * }
   * </pre>
   * The evaluation is done as follows:
   * <ul>
   *  <li><b>User Specific:</b> If the user field is present, all other fields are ignored. Only this exact user satisfies the restriction.</li>
   *  <li><b>Role/Right/Org Constraints:</b> If the user field is omitted, the user must satisfy <i>all</i> specified (non-empty) arrays (AND logic between fields):
   *      <ul>
   *          <li><b>Organisations:</b> User must belong to at least one listed organisation (OR logic).</li>
   *          <li><b>Roles:</b> User must have at least one listed role (OR logic).</li>
   *          <li><b>Rights:</b> User must have at least one listed right (OR logic).</li>
   *      </ul>
   *  </li>
   * </ul>
   *
   * Note, the uploader needs to fulfill both read and write restrictions.
   *
   * <p>
   *   A non mandatory part {@code 'bucket'} can be passed the specify the object store bucket name.
   * </p>
   *
   * @param attachments all attachments passed as multipart part
   * @param userSession the user session
   * @return a JSON object containing metadata about the created file
   * <p>
   *   or
   * <p>
   *   the error response if a validation or other occurs
   */
  // ## POST /file-storage/upload (upload a file) ##
  @POST
  @Path("upload")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces(MediaType.APPLICATION_JSON)
  @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
  @BpcRoleOrRightRequired(role = "FILE_STORAGE_ADMIN", right = "FILE_STORAGE_UPLOAD")
  // ## Swagger ##
  @ApiResponses({
          @ApiResponse(responseCode = "200", description = "File has been stored", content = @Content(mediaType = "application/json", schema = @Schema(implementation = FileUploadedResponseDto.class))),
          @ApiResponse(responseCode = "400", description = "Missing form data content"),
          @ApiResponse(responseCode = "400", description = "The user does not fulfill the passed read or write restrictions.")
  })
  // ## Swagger ##
  @RequestBody(
          description = "The multipart request containing the file and metadata.",
          required = true,
          content = @Content(
                  mediaType = MediaType.MULTIPART_FORM_DATA,
                  schema = @Schema(implementation = FileUploadForm.class)
          )
  )
  // ## Auto-Doc ##
  @OperationDescription(
          summary = "Create a file in the file storage.",
          description = "Create a file in the file storage.\n\n" +
                  "The file and necessary metadata are passed via multipart form data.\n" +
                  "Required are the following form fields:\n\n" +
                  "* `file`: the uploaded file\n" +
                  "* `backendConnectionId`: the ID of the configured file storage backend connection\n" +
                  "* `readRestriction`: the read restriction\n" +
                  "* `writeRestriction`: the write restriction\n\n" +
                  "The parameter `bucket` specifies the name of the bucket to upload to. " +
                  "If omitted, the default bucket defined in the file storage connection is used.\n\n" +
                  "Additionally, a form field `creatorServiceId` can be specified, referring to the service instance that triggers the upload.\n\n" +
                  "The read and write restrictions use the following format:\n" +
                  "[source,json]\n" +
                  "----\n" +
                  "{\n" +
                  "     \"user\": \"example_user\",\n" +
                  "     \"organisations\": [ \"DEFAULT\" ],\n" +
                  "     \"roles\": [ \"expert\", \"advanced\", \"beginner\" ],\n" +
                  "     \"rights\": [ \"loadModule_monitor\" ]\n" +
                  "}\n" +
                  "----\n\n" +
                  "The evaluation is done as follows:\n\n" +
                  "* User Specific: If the user field is present, all other fields are ignored. Only this exact user satisfies the restriction.\n" +
                  "* Role/Right/Org Constraints: If the user field is omitted, the user must satisfy all specified (non-empty) arrays (AND logic between fields):\n" +
                  "  - Organisations: User must belong to at least one listed organisation (OR logic).\n" +
                  "  - Roles: User must have at least one listed role (OR logic).\n" +
                  "  - Rights: User must have at least one listed right (OR logic).\n\n" +
                  "Note, the uploader needs to fulfill both read and write restrictions.\n"
  )
  // ## Auto-Doc ##
  @ReturnDescription("The created file metadata, including a success flag.")
  public Response uploadFile(@Parameter(hidden = true) List<Attachment> attachments,
                             @Context UserSession userSession,
                             @Context HttpHeaders hh) {
    LOGGER.debug("uploadFile attachments=..");

    // Declared outside the try so the finally block can see it. Null means no temporary files were
    // created yet.
    UploadedFileImpl uploadedFile = null;

    // A null or empty part list skips the whole block and falls through to the validation error
    // below.
    if (attachments != null && !attachments.isEmpty()) {
      try {
        // Order of reads: file, then optional bucket, then the required backendConnectionId and
        // both restrictions, then optional creatorServiceId. The first required part that is
        // missing, duplicated or unreadable aborts the upload with its own error message.
        Attachment fileAttachment = getSingleAttachmentsOfName(attachments, "file");
        // A missing bucket is passed on as null.
        String bucketName = extractOptionalStringValueFromAttachment(attachments, "bucket");
        String backendConnectionId = extractStringValueFromAttachment(attachments, "backendConnectionId");
        ItemRestriction readRestriction = extractItemRestrictionFromAttachment(attachments, "readRestriction");
        ItemRestriction writeRestriction = extractItemRestrictionFromAttachment(attachments, "writeRestriction");
        // A missing creatorServiceId is passed on as null.
        String creatorServiceId = extractOptionalStringValueFromAttachment(attachments, "creatorServiceId");
        // The uploaded file is wrapped only after all metadata parts have been read. If a metadata
        // part fails, uploadedFile is still null and the cleanup in finally has nothing to do.
        uploadedFile = new UploadedFileImpl(fileAttachment);

        // The restrictions and backend connection are checked by the service. Its exceptions
        // become the error response below.
        FileStoreItem createdItem = fileStorageServiceTracker.getService().createItem(uploadedFile, bucketName, backendConnectionId, readRestriction, writeRestriction, creatorServiceId, userSession, true);
        FileUploadedResponseDto responseDto = new FileUploadedResponseDto(true, createdItem);

        return Response.ok(responseDto).build();
      } catch (Exception e) {
        LOGGER.error("Create file store item failed", e);
        return ErrorResponse.forException(e)
                .languageFrom(hh)
                .usingTracker(errorResponseServiceTracker)
                .build();
      } finally {
        // remove the temporary files of the uploaded file
        cleanupUploadedFile(uploadedFile);
      }
    }

    // Reached only when no parts were sent at all.
    return createValidationErrorResponse("Missing Multipart Form-Data with file and metadata", hh);
  }

  /**
   * Add a file to the file storage that already exists in cloud storage.
   * The necessary metadata is passed as JSON in the request body.
   * The following properties need to be defined:
   *
   * <ul>
   * <li>backendConnectionId : the file storage backend ID
   * <li>bucket : the cloud storage container/bucket name - if omitted the default bucket is used
   * <li>fileKey : the cloud storage file key
   * <li>readRestriction : the read restriction
   * <li>writeRestriction : the write restriction
   * </ul>
   *
   * The following properties are optional and if not present, the information is taken from the cloud storage file metadata:
   * <ul>
   *   <li>filename</li>
   *   <li>contentType</li>
   * </ul>
   *
   * The restrictions use the following format:
   * <pre>
   * {@code
   *  {
   *      "user": "example_user",
   *      "organisations": [ "DEFAULT" ],
   *      "roles": [ "expert", "advanced", "beginner" ],
   *      "rights": [ "loadModule_monitor" ]
   *   }
   * }
   * </pre>
   * The evaluation is done as follows:
   * <ul>
   *  <li><b>User Specific:</b> If the user field is present, all other fields are ignored. Only this exact user satisfies the restriction.</li>
   *  <li><b>Role/Right/Org Constraints:</b> If the user field is omitted, the user must satisfy <i>all</i> specified (non-empty) arrays (AND logic between fields):
   *      <ul>
   *          <li><b>Organisations:</b> User must belong to at least one listed organisation (OR logic).</li>
   *          <li><b>Roles:</b> User must have at least one listed role (OR logic).</li>
   *          <li><b>Rights:</b> User must have at least one listed right (OR logic).</li>
   *      </ul>
   *  </li>
   * </ul>
   *
   * Note, the uploader needs to fulfill both read and write restrictions.
   *
   * @param createFromReferenceDto The DTO containing all properties of the object to be created
   * @param checkFile whether the cloud storage provider is to be called to retrieve file information
   * @param userSession the user session
   * @return a JSON object containing metadata about the created file
   * <p>
   *   or
   * <p>
   *   the error response if a validation or other occurs
   */
  // ## POST /file-storage/existing-file (add file that exists in cloud storage by reference) ##
  @POST
  @Path("existing-file")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
  @BpcRoleOrRightRequired(role = "FILE_STORAGE_ADMIN", right = "FILE_STORAGE_UPLOAD")
  // ## Swagger ##
  @ApiResponses({
          @ApiResponse(responseCode = "200", description = "File has been stored", content = @Content(mediaType = "application/json", schema = @Schema(implementation = FileUploadedResponseDto.class))),
          @ApiResponse(responseCode = "400", description = "Missing information needed to store file"),
          @ApiResponse(responseCode = "400", description = "The user does not fulfill the passed read or write restrictions."),
          @ApiResponse(responseCode = "404", description = "The referenced file does not exist.")
  })
  // ## Auto-Doc ##
  @OperationDescription(
          summary = "Add a file in the file storage by passing a reference to a file in the cloud storage.",
          description = "Add a file in the file storage by passing a reference to a file in the cloud storage.\n\n" +
                  "The file key and necessary metadata are passed in the request body as JSON.\n" +
                  "The following fields are required:\n\n" +
                  "* `backendConnectionId`: the ID of the configured file storage backend connection\n" +
                  "* `bucket`: the name of the bucket/container where the file is stored - if omitted, the default bucket is used\n" +
                  "* `fileKey`: the file key\n" +
                  "* `readRestriction`: the read restriction\n" +
                  "* `writeRestriction`: the write restriction\n\n" +
                  "The following fields are optional and if not present, the information is taken from the file metadata at the cloud storage provider.\n\n" +
                  "* `filename`: the file name\n" +
                  "* `contentType`: the files content type\n\n" +
                  "Additionally, a field `creatorServiceId` can be specified, referring to the service instance that triggers the upload.\n\n" +
                  "The read and write restrictions use the following format:\n" +
                  "[source,json]\n" +
                  "----\n" +
                  "{\n" +
                  "     \"user\": \"example_user\",\n" +
                  "     \"organisations\": [ \"DEFAULT\" ],\n" +
                  "     \"roles\": [ \"expert\", \"advanced\", \"beginner\" ],\n" +
                  "     \"rights\": [ \"loadModule_monitor\" ]\n" +
                  "}\n" +
                  "----\n\n" +
                  "The evaluation is done as follows:\n\n" +
                  "* User Specific: If the user field is present, all other fields are ignored. Only this exact user satisfies the restriction.\n" +
                  "* Role/Right/Org Constraints: If the user field is omitted, the user must satisfy all specified (non-empty) arrays (AND logic between fields):\n" +
                  "  - Organisations: User must belong to at least one listed organisation (OR logic).\n" +
                  "  - Roles: User must have at least one listed role (OR logic).\n" +
                  "  - Rights: User must have at least one listed right (OR logic).\n\n" +
                  "Note, the uploader needs to fulfill both read and write restrictions.\n"
  )
  // ## Auto-Doc ##
  @ReturnDescription("The created file metadata, including a success flag.")
  public Response addFileByReference(
          FileStoreItemCreateFromReferenceDto createFromReferenceDto,
          @Parameter(description = "If false, the file information is not retrieved from the cloud provider.\n" +
                  "Useful, if the file will be uploaded at a latter time.\n")
              @QueryParam("check-file") @DefaultValue("true") boolean checkFile,
          @Context UserSession userSession,
          @Context HttpHeaders hh) {
    LOGGER.debug("addFileByReference createFromReferenceDto={}, checkFile={}", createFromReferenceDto, checkFile);

    // Checks run in this order, and only the first missing field is reported. The bucket, filename
    // and contentType fields are not required here.
    if (createFromReferenceDto == null) {
      return createValidationErrorResponse("Missing FileStoreItemCreateFromReferenceDto in request body.", hh);
    }
    if (StringUtil.isNullOrEmpty(createFromReferenceDto.backendConnectionId())) {
      return createValidationErrorResponse("Missing field 'backendConnectionId'", hh);
    }
    if (StringUtil.isNullOrEmpty(createFromReferenceDto.fileKey())) {
      return createValidationErrorResponse("Missing field 'fileKey'", hh);
    }
    if (createFromReferenceDto.readRestriction() == null) {
      return createValidationErrorResponse("Missing field 'readRestriction'", hh);
    }
    if (createFromReferenceDto.writeRestriction() == null) {
      return createValidationErrorResponse("Missing field 'writeRestriction'", hh);
    }


    try {
      // checkFile is forwarded unchanged. When it is false, the cloud provider is not asked for
      // file details, so the referenced file may not exist yet.
      FileStoreItem createdItem = fileStorageServiceTracker.getService().createItemFromReference(createFromReferenceDto, userSession, true, checkFile);
      FileUploadedResponseDto responseDto = new FileUploadedResponseDto(true, createdItem);

        return Response.ok(responseDto).build();
    } catch (Exception e) {
      LOGGER.error("Create file store item failed", e);
      return ErrorResponse.forException(e)
              .languageFrom(hh)
              .usingTracker(errorResponseServiceTracker)
              .build();
    }
  }

  /**
   * Replaces the existing file for the given file ID - based on the input stream.
   * To replace the file, the user sends a new file as multipart form data.
   * After replacing the file, the updated metadata object is returned.
   *
   * @param fileId      The ID of the file that will be replaced
   * @param attachments all attachments passed as multipart part
   * @param userSession the user session
   * @return a JSON object containing file metadata
   * <p>
   *   or
   * <p>
   *   the error response if a validation or other occurs
   */
  // ## PUT /file-storage/upload/:fileId (upload a file) ##
  @PUT
  @Path("upload/{fileId}")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces(MediaType.APPLICATION_JSON)
  @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
  @BpcUserSessionRequired
  // ## Swagger ##
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "File has been updated", content = @Content(mediaType = "application/json", schema = @Schema(implementation = FileStoreItem.class))),
      @ApiResponse(responseCode = "400", description = "Missing file ID parameter or file upload."),
      @ApiResponse(responseCode = "403", description = "The user does not fulfill the write restrictions."),
      @ApiResponse(responseCode = "404", description = "The requested file does not exist.")
  })
  @RequestBody(
          description = "The multipart request containing the new file.",
          required = true,
          content = @Content(
                  mediaType = MediaType.MULTIPART_FORM_DATA,
                  schema = @Schema(implementation = FileUploadReplaceForm.class)
          )
  )
  // ## Auto-Doc ##
  @OperationDescription(
          summary = "Replaces an existing file in the file storage.",
          description = "Replaces an existing file in the file storage.\n\n" +
                  "The file is passed via multipart form data.\n"
  )
  // ## Auto-Doc ##
  @ReturnDescription("The updated file metadata.")
  public Response replaceFile(@Parameter(description = "The File ID") @PathParam("fileId") String fileId,
                             @Parameter(hidden = true) List<Attachment> attachments,
                             @Context UserSession userSession,
                             @Context HttpHeaders hh) {
    LOGGER.debug("replaceFile attachments=..");

    // The file ID is checked before the parts, so a request missing both reports the file ID.
    if (StringUtil.isNullOrEmpty(fileId)) {
      return createValidationErrorResponse("Missing Parameter: fileId", hh);
    }

    // Exactly one part is required, and its name is not checked. Any other part sent alongside the
    // file leads to the validation error below.
    if (attachments != null && attachments.size() == 1) {
      UploadedFileImpl uploadedFile = null;

      try {

        uploadedFile = new UploadedFileImpl(attachments.get(0));
        FileStoreItem updatedFileItem = fileStorageServiceTracker.getService().updateFile(fileId, uploadedFile, userSession);

        return Response.ok(updatedFileItem).build();
      } catch (Exception e) {
        LOGGER.error("Update file failed", e);
        return ErrorResponse.forException(e)
                .languageFrom(hh)
                .usingTracker(errorResponseServiceTracker)
                .build();
      } finally {
        // remove the temporary files of the uploaded file
        cleanupUploadedFile(uploadedFile);
      }
    }

    // Reached when the part list is null, empty or has more than one part.
    return createValidationErrorResponse("The multipart form data should contain only the file.", hh);
  }

  /**
   * Updates the given file item metadata as DTO in the request body.
   * Updates can be applied to 'File Name', 'Read Restrictions' and 'Write Restrictions'.
   * Fields in the PUT-DTO that are left out will not be updated.
   *
   * @param fileId              The ID of the file whose metadata will be updated
   * @param fileStoreItemPutDto the DTO containing the fields that are to be updated
   * @param userSession         the user session
   * @return a JSON object containing the updated file metadata
   * <p>
   *   or
   * <p>
   *   the error response if a validation or other occurs
   */
  // ## PUT /file-storage/file/:fileId (change file metadata) ##
  @PUT
  @Path("file/{fileId}")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
  @BpcUserSessionRequired
  // ## Swagger ##
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "Returns the updated file store item", content = @Content(mediaType = "application/json", schema = @Schema(implementation = FileStoreItem.class))),
      @ApiResponse(responseCode = "400", description = "File ID parameter is missing."),
      @ApiResponse(responseCode = "403", description = "The user has no write permission to perform deletion."),
      @ApiResponse(responseCode = "404", description = "The requested file does not exist.")
  })
  // ## Auto-Doc ##
  @OperationDescription(
          summary = "Updates the metadata of a file in the file storage.",
          description = "Updates the metadata of a file in the file storage.\n\n" +
                  "Updates can be applied to 'File Name', 'Read Restrictions' and 'Write Restrictions'.\n" +
                  "Fields in the PUT-DTO that are left out will not be updated.\n"
  )
  public Response changeFileMetadata(@Parameter(description = "The File ID") @PathParam("fileId") String fileId,
                                     FileStoreItemPutDto fileStoreItemPutDto,
                                     @Context UserSession userSession,
                                     @Context HttpHeaders hh) {
    LOGGER.debug("changeFileMetadata fileStoreItemPutDto=..");

    if (StringUtil.isNullOrEmpty(fileId)) {
      return createValidationErrorResponse("Missing Parameter: fileId", hh);
    }

    try {
      // Only the file ID is validated here. The body DTO is passed on exactly as received,
      // including null when the body is absent.
      FileStoreItem updatedItem = fileStorageServiceTracker.getService().updateItemMetadata(fileId, fileStoreItemPutDto, userSession);
      return Response.ok(updatedItem).build();
    } catch (Exception e) {
      LOGGER.error("delete file store item failed", e);
      return ErrorResponse.forException(e)
              .languageFrom(hh)
              .usingTracker(errorResponseServiceTracker)
              .build();
    }
  }

  /**
   * Deletes the given file item metadata and, unless {@code skipCloudDelete} is set, the file in the cloud storage.
   *
   * @param fileId          Indicates the file to be deleted
   * @param skipCloudDelete If true, only the metadata of the file will be removed, not the file itself from the cloud storage
   * @param userSession     the user session
   * @return HTTP status code 204
   * <p>
   *   or
   * <p>
   *   the error response if a validation or other occurs
   */
  // ## DELETE /file-storage/file/:fileId (delete a file) ##
  @DELETE
  @Path("file/{fileId}")
  @Produces(MediaType.APPLICATION_JSON)
  @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
  @BpcUserSessionRequired
  // ## Swagger ##
  @ApiResponses({
      @ApiResponse(responseCode = "204", description = "Deletion was successful."),
      @ApiResponse(responseCode = "400", description = "File ID parameter is missing."),
      @ApiResponse(responseCode = "403", description = "The user has no write permission to perform deletion."),
      @ApiResponse(responseCode = "404", description = "The requested file does not exist.")
  })
  // ## Auto-Doc ##
  @OperationDescription(
          summary = "Deletes a file in the file storage.",
          description = "Deletes a file in the file storage."
  )
  public Response deleteFile(@Parameter(description = "The File ID") @PathParam("fileId") String fileId,
                             @Parameter(description = "If true, only the metadata of the file will be removed, not the file itself from the cloud storage.")
                               @QueryParam("skipCloudDelete") @DefaultValue("false") boolean skipCloudDelete,
                             @Context UserSession userSession,
                             @Context HttpHeaders hh) {
    LOGGER.debug("deleteFile fileId={}", fileId);

    if (StringUtil.isNullOrEmpty(fileId)) {
      return createValidationErrorResponse("Missing Parameter: fileId", hh);
    }

    try {
      // When skipCloudDelete is true, only the metadata entry is removed and the stored object is
      // left in place.
      fileStorageServiceTracker.getService().deleteItem(fileId, userSession, true, skipCloudDelete);
      // Success returns 204 with no body.
      return Response.noContent().build();
    } catch (Exception e) {
      LOGGER.error("delete file store item failed", e);
      return ErrorResponse.forException(e)
              .languageFrom(hh)
              .usingTracker(errorResponseServiceTracker)
              .build();
    }
  }

  /**
   * Synchronizes file storage objects in the cloud storage and the OpenSearch index.
   * <p>
   * It creates missing metadata entries for files in the cloud storage.
   * Only the files that are not already present in the index are synchronized.
   * <p>
   * The backend connection ID is required. If a bucket is specified, only that bucket will be synchronized.
   * Otherwise, all buckets of the specified backend connection will be synchronized.
   *
   * @param syncDto     the DTO containing the backend connection ID, the restrictions and optionally the bucket name
   * @param userSession the user session
   * @return the synchronization result
   * <p>
   *   or
   * <p>
   *   the error response if a validation or other occurs
   */
  @POST
  @Path("index")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
  @BpcRoleOrRightRequired(role = "FILE_STORAGE_ADMIN", right = "FILE_STORAGE_INDEXING")
  // ## Swagger ##
  @ApiResponses({
          @ApiResponse(responseCode = "200", description = "Indexing process has been completed.", content = @Content(mediaType = "application/json", schema = @Schema(implementation = FileStorageSyncResultDto.class))),
          @ApiResponse(responseCode = "400", description = "Missing/invalid parameters."),
          @ApiResponse(responseCode = "403", description = "The user has no permission to perform indexing.")
  })
  // ## Auto-Doc ##
  @OperationDescription(
          summary = "Triggers an indexing process from cloud storage to the OpenSearch index.",
          description = "Triggers an indexing process from cloud storage to the OpenSearch index.\n\n" +
                  "Missing metadata entries in the File-Storage OpenSearch index will be created for files in the cloud storage.\n" +
                  "Only files that are not already present in the index will be indexed.\n\n" +
                  "The backend connection ID is required.\n" +
                  "If a bucket is specified, only that bucket will be synchronized.\n" +
                  "Otherwise, all buckets of the backend connection will be synchronized.\n"
  )
  public Response indexFiles(FileStorageSyncDto syncDto,
                             @Context UserSession userSession,
                             @Context HttpHeaders hh) {
    LOGGER.debug("indexFiles syncDto={}", syncDto);

    // The bucket field is optional. When it is absent, every bucket of the backend connection is
    // synchronised.
    if (syncDto == null) {
      return createValidationErrorResponse("Missing FileStorageSyncDto in request body.", hh);
    }
    if (StringUtil.isNullOrEmpty(syncDto.backendConnectionId())) {
      return createValidationErrorResponse("Missing field 'backendConnectionId'", hh);
    }
    // Both restrictions must be present before synchronising.
    if (syncDto.readRestriction() == null) {
      return createValidationErrorResponse("Missing field 'readRestriction'", hh);
    }
    if (syncDto.writeRestriction() == null) {
      return createValidationErrorResponse("Missing field 'writeRestriction'", hh);
    }

    try {
      FileStorageSyncResultDto resultDto = fileStorageServiceTracker.getService().synchronize(syncDto, userSession);
      return Response.ok(resultDto).build();
    } catch (Exception e) {
      LOGGER.error("Synchronization failed", e);
      return ErrorResponse.forException(e)
              .languageFrom(hh)
              .usingTracker(errorResponseServiceTracker)
              .build();
    }
  }

  /**
   * Returns the single multipart attachment with the requested name.
   *
   * @param attachments all attachments contained in the mulipart form data
   * @param name        the name of the requested attachment part
   * @return the single attachment part
   * @throws SystemException in case not exactly one attachment with the passed name exists in the form data
   */
  private Attachment getSingleAttachmentsOfName(List<Attachment> attachments, @NotNull String name) throws SystemException {
    // Parts are matched by the "name" parameter of their Content-Disposition header using exact,
    // case-sensitive equality.
    List<Attachment> attachmentsOfName = attachments.stream()
            .filter(a -> name.equals(a.getContentDisposition().getParameters().get("name")))
            .toList();

    // Exactly one part per name is accepted. Zero parts and more than one part both become a
    // bad-request error naming the part.
    if (attachmentsOfName.isEmpty()) {
      throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, String.format("Missing Multipart Form-Data element '%s'", name));
    }
    if (attachmentsOfName.size() > 1) {
      throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, String.format("Duplicate Multipart Form-Data element '%s' is not permitted", name));
    }

    return attachmentsOfName.get(0);
  }

  /**
   * Extracts the string value of the single mulipart attachment containing the passed name.
   *
   * @param attachments all attachment parts
   * @param name        the name of the attachment that is to be extracted
   * @return the string data contained in the form data element
   * @throws SystemException in case there was an error reading the stream or not exactly one matching attachment part exists
   */
  private String extractStringValueFromAttachment(List<Attachment> attachments, @NotNull String name) throws SystemException {
    Attachment attachment = getSingleAttachmentsOfName(attachments, name);

    try (InputStream input = attachment.getDataHandler().getInputStream();
         BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
      // BufferedReader.lines strips line terminators, and a final terminator adds no empty line.
      // So "abc\r\n" yields "abc", "a\r\nb" yields "a\nb", and an empty part yields "".
      return reader.lines().collect(Collectors.joining("\n"));
    } catch (IOException e) {
      // Read failures are reported as a bad request that includes the part name and the I/O
      // message.
      throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, String.format("Failed to extract Multipart Form-Data element '%s': %s", name, e.getMessage()));
    }
  }

  /**
   * Extracts the string value of the single mulipart attachment.
   * <p>
   * This function does not throw an exception in case the attachment is absent or could not be read.
   * In this case, it simply returns {@code null}.
   *
   * @param attachments all attachment parts
   * @param name        the name of the attachment that is to be extracted
   * @return the string data contained in the form data element
   */
  private String extractOptionalStringValueFromAttachment(List<Attachment> attachments, @NotNull String name) {
    // Any failure becomes null. This covers a missing part, a duplicated part and an unreadable
    // stream, so an optional field sent twice is silently treated as absent.
    try {
      return extractStringValueFromAttachment(attachments, name);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Extracts the item restrictions contained in JSON format in the attachment form data.
   *
   * @param attachments all attachment parts
   * @param name        the name of the attachment that is to be extracted
   * @return the item restrictions
   * @throws SystemException in case there was an error reading the JSON string or not exactly one matching attachment part exists
   */
  private ItemRestriction extractItemRestrictionFromAttachment(List<Attachment> attachments, @NotNull String name) throws SystemException {
    String restrctionJsonString = extractStringValueFromAttachment(attachments, name);

    try {
      // Malformed JSON surfaces as an IOException and is reported as a bad request naming the
      // part. Mapping the parsed content to a restriction is left to ItemRestrictionFactory.
      Map<String, Object> restrictionMap = JsonUtil.jsonStringAsMap(restrctionJsonString);
      return ItemRestrictionFactory.create(restrictionMap);
    } catch (IOException e) {
      throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, String.format("Failed to extract Multipart Form-Data element '%s': %s", name, e.getMessage()));
    }
  }

  /**
   * Creates an error response for a failed validation of the input parameters or DTOs.
   *
   * @param message the error message
   * @param hh      the HTTP headers needed to create the error response (used to retrieve the current language)
   * @return the error response
   */
  private Response createValidationErrorResponse(String message, HttpHeaders hh) {
    // Every validation failure in this endpoint uses the same FILE_STORAGE_BAD_REQUEST code. Only
    // the message differs, and it is localised from the request headers.
    SystemException sex = new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, message);
    return ErrorResponse.forException(sex)
            .languageFrom(hh)
            .usingTracker(errorResponseServiceTracker)
            .build();

  }

  /**
   * Cleanup the temp files.
   *
   * @param uploadedFile the uploaded file
   */
  private void cleanupUploadedFile(UploadedFileImpl uploadedFile) {
    if (uploadedFile != null) {
      try {
        // Failures are only logged because this runs in a finally block. A throw here would
        // replace the response the try or catch block already returned.
        uploadedFile.cleanUp();
      } catch (Exception ex) {
        LOGGER.warn("Clean up of uploaded file failed", ex);
      }
    }
  }

  // ** Swagger Inner Classes **

  /**
   * DTO used for displaying the correct format of the file upload form data in the Swagger doc.
   */
  public static class FileUploadForm {

    /**
     * Documentation only. The field names must match the part names that uploadFile reads ("file",
     * "bucket", "backendConnectionId", "readRestriction", "writeRestriction", "creatorServiceId")
     * for the Swagger form to be usable.
     */
    @Schema(type = "string", format = "binary", description = "The file to upload.")
    public InputStream file;

    @Schema(type = "string", description = "Name of the bucket", example = "my-storage-bucket")
    public String bucket;

    @Schema(type = "string", description = "ID of the configured file storage backend connection to use", example = "1111222233334")
    public String backendConnectionId;

    /**
     * Sent as a JSON string part and parsed into an ItemRestriction by
     * extractItemRestrictionFromAttachment.
     */
    public ItemRestriction readRestriction;

    public ItemRestriction writeRestriction;

    @Schema(type = "string", description = "Optional ID of the service that uses this endpoint (e.g. a Log-Service instance)")
    public String creatorServiceId;
  }

  /**
   * DTO used for displaying the correct format of the file upload form data in the Swagger doc.
   * This is used by the PUT/upload-endpoint.
   */
  public static class FileUploadReplaceForm {

    /**
     * Documentation only. replaceFile takes the single part whatever its name.
     */
    @Schema(type = "string", format = "binary", description = "The new file to replace the current file with.")
    public InputStream file;
  }

  // file-storage-related utility methods

  private CoreModule getCoreModule() throws ServiceNotFoundException, ModuleNotFoundException {
    // The core module is looked up under the fixed ID "_core". A missing module manager or module
    // throws, and getDirectBpcDownloadUrl rethrows that as an internal error.
    return (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
  }

  /**
   * Returns the URL to the file download endpoint of the BPC backend server.
   *
   * @param requestUri the URI of the current request
   * @return server download URL
   * @throws SystemException if the URL cannot be built
   */
  private String getDirectBpcDownloadUrl(String requestUri) throws SystemException {

    // Any failure while building the URL is logged and thrown as an internal error.
    try {
      CoreModule coreModule = getCoreModule();
      String bpcFrontendUrl = coreModule.getBpcFrontendUrl();
      String uri = StringUtil.glue(bpcFrontendUrl, requestUri, '/');

      // switch the '/download-url/' part to '/download/'
      uri = uri.replace("/download-url/", "/download/");

      return uri;
    } catch (Exception e) {
      LOGGER.error("Exception generating download uri", e);
      throw new SystemException(BpcErrorCode.FILE_STORAGE_INTERNAL_ERROR, "Exception generating download uri", e);
    }
  }

}
