/*
 * Watches the Karaf deploy folder, once started, and feeds deployment export files to the
 * DeploymentManager. startChecker must run first, because it creates the service trackers and a
 * single-thread scheduled executor that the checker runnable depends on. Each run waits until a
 * master or slave server is defined and the backup manager is initialized. It then lists the
 * matching files in name order, checks each one with canImportFile and imports it with importFile.
 * stopChecker cancels the schedule, shuts down the executor and releases the trackers through
 * stopAll.
 */
package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Checker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.deployment.DeploymentInitiator;
import de.solnotor.bpc.api.deployment.DeploymentManager;
import de.solnotor.bpc.api.deployment.resource.DeploymentData;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.deployment.resource.DeploymentDataImpl;
import de.solnotor.bpc.core.utils.FelixFileinstallUtil;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;

/**
 * Polls the deploy folder for deployment export files and imports them one at a time. Every file
 * that is handled gets a postfix added to its name so that the filter no longer matches it. A file
 * is left unchanged only when a module is not loaded yet or the import was interrupted, so it is
 * picked up again on a later run. A file whose rename fails is skipped while it stays in the folder.
 */
public class DeploymentImporter implements Checker
{
    private static final Logger LOGGER = LogManager.getLogger(DeploymentImporter.class);

    /**
     * The first run starts 5 seconds after startChecker. After that, each run starts 3 seconds
     * after the previous one ends, because the task uses a fixed delay and not a fixed rate.
     */
    private static final int DEPLOYMENT_FOLDER_CHECK_INITIAL_DELAY_IN_SECONDS = 5;
    private static final int DEPLOYMENT_FOLDER_CHECK_RUNS_EVERY_SECONDS = 3;

    /**
     * The filter needs the name to end with exactly this text, so
     * "x.bpc-deployment-export.processed" no longer matches.
     */
    private static final String DEPLOYMENT_FILE_EXTENSION = ".bpc-deployment-export";
    /**
     * invalid_json means the JSON could not be parsed or checked, empty means it has no settings,
     * and error means the module check threw. error_on_import means importDeployment threw for a
     * reason other than an interrupt, and processed means the import succeeded.
     */
    private static final String DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_INVALID = ".invalid_json";
    private static final String DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_EMPTY = ".empty";
    private static final String DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_ERROR = ".error";
    private static final String DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_ERROR_ON_IMPORT = ".error_on_import";
    private static final String DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_PROCESSED = ".processed";

    private ScheduledExecutorService executorService;
    private ScheduledFuture<?> checkerHandle;
    private final BundleContext bundleContext;
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private BpcServicesTracker<DeploymentManager> deploymentManagerTracker;
    private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private BpcServicesTracker<BackupManager> backupManagerTracker;

    /**
     * Set only after all readiness gates pass, and cleared in finally so that an exception cannot
     * block every later run.
     */
    private boolean importIsAlreadyRunning = false;

    /**
     * Files that were handled but could not be renamed. Used only on the importer thread.
     */
    private final Set<File> filesNotRenamed = new HashSet<>();

    /**
     * Only stores the context. Trackers and the executor do not exist until startChecker is
     * called.
     */
    public DeploymentImporter(BundleContext bundleContext)
    {
        this.bundleContext = bundleContext;
    }

    @Override
    public void startChecker()
    {
        LOGGER.info("startChecker");
        // A non-null handle means the importer was started and not stopped since, so a second
        // start does nothing.
        if (checkerHandle != null)
        {
            LOGGER.warn("Deployment importer is already running");
            return;
        }

        // Called with this instance before the tracker fields are reassigned, which matches the
        // call at the end of stopChecker.
        BpcServicesTracker.stopAll(this);

        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        deploymentManagerTracker = new BpcServicesTracker<>(bundleContext, DeploymentManager.class);
        coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        backupManagerTracker = new BpcServicesTracker<>(bundleContext, BackupManager.class);

        try
        {
            // A single worker thread with a fixed-delay task means runs of the checker follow one
            // another and never overlap within one executor.
            executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-core-deployment-importer"));
            checkerHandle = executorService.scheduleWithFixedDelay(createCheckerRunnable(), DEPLOYMENT_FOLDER_CHECK_INITIAL_DELAY_IN_SECONDS, DEPLOYMENT_FOLDER_CHECK_RUNS_EVERY_SECONDS, TimeUnit.SECONDS);
        }
        catch (Exception ex)
        {
            // checkerHandle stays null on this path, so a later startChecker call is not stopped
            // by the already-running guard.
            LOGGER.error("Failed to start the deployment importer.", ex);
        }
    }

    @Override
    public void stopChecker()
    {
        LOGGER.info("stopChecker");
        if (checkerHandle != null)
        {
            // cancel(true) interrupts a run in progress. The run's catch sees the interrupt and
            // returns without renaming the current file, so that file is tried again after the
            // next start.
            if (checkerHandle.cancel(true))
                LOGGER.info("Running deployment importer cancelled");
            else
                LOGGER.warn("Could not cancel the running deployment importer");

            checkerHandle = null;
        }
        if (executorService != null)
        {
            // shutdownNow also interrupts the worker and drops the pending scheduled run.
            executorService.shutdownNow();
            executorService = null;
        }

        BpcServicesTracker.stopAll(this);
    }

    private Runnable createCheckerRunnable()
    {
        LOGGER.debug("createCheckerRunnable");
        return new Runnable()
        {
            @Override
            public void run()
            {
                // Each gate returns before the folder is read, so waiting files stay untouched
                // until every gate passes.
                if (!isThisServerAlreadyDefinedAsMasterOrSlave())
                {
                    LOGGER.info("Skipping for now ... no master/slave server defined yet. A master server is necessary to make backups of the bpc-configuration index before importing the deployment export.");
                    return;
                }

                if (!isBackupManagerInitialized())
                {
                    LOGGER.info("Skipping for now ... the backup jobs manager is not initialized yet. It is required to make backups of the bpc-configuration index before importing the deployment JSON.");
                    return;
                }

                if (importIsAlreadyRunning)
                {
                    LOGGER.info("Skipping ... a deployment importer is already running.");
                    return;
                }

                importIsAlreadyRunning = true;

                try
                {
                    // null covers both an empty folder and a folder that could not be listed.
                    File[] deploymentExportFiles = getDeploymentExportFilesFromKarafDeployFolderSortedByFilenameAscending();
                    if (deploymentExportFiles != null)
                    {
                        // A file that was removed and dropped again is imported again.
                        filesNotRenamed.retainAll(Arrays.asList(deploymentExportFiles));
                        // Files are visited in name order, so "01-a" comes before "02-b". If an
                        // earlier file waits for a module, that does not stop later files in the
                        // same run, so a later file can be imported first.
                        for (File deploymentExportFile : deploymentExportFiles)
                        {
                            // A false result either leaves the file for a later retry or means it
                            // has already been renamed. A file whose rename failed is skipped.
                            if (!filesNotRenamed.contains(deploymentExportFile) && canImportFile(deploymentExportFile))
                            {
                                try
                                {
                                    // The rename comes only after importFile returns. If the
                                    // rename to .processed fails, the file is added to
                                    // filesNotRenamed, so it is not imported again while it stays.
                                    importFile(deploymentExportFile);
                                    renameFile(deploymentExportFile, DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_PROCESSED);
                                }
                                catch (Exception ex)
                                {
                                    // The interrupt can show up as a wrapped cause, so the cause
                                    // chain is checked too. The flag is set again because catching
                                    // InterruptedException clears it. Returning leaves this file
                                    // and all later ones unrenamed for the next run.
                                    if (Thread.currentThread().isInterrupted() || wasCausedByInterruptedException(ex))
                                    {
                                        Thread.currentThread().interrupt();
                                        LOGGER.warn("Deployment import of file '{}' interrupted. Will try again next time ...", deploymentExportFile);
                                        return;
                                    }

                                    LOGGER.error("Deployment import of file '{}' failed.", deploymentExportFile, ex);
                                    renameFile(deploymentExportFile, DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_ERROR_ON_IMPORT);
                                }
                            }
                        }
                    }
                }
                catch (Throwable t)
                {
                    // Throwable is caught so nothing escapes run(). An exception that escapes a
                    // scheduleWithFixedDelay task would suppress all later runs of it.
                    LOGGER.error("Failed to perform the deployment importer.", t);
                }
                finally
                {
                    importIsAlreadyRunning = false;
                }
            }
        };
    }

    /**
     * Returns false when the ModuleManager service or the CoreModule is not available yet, so both
     * cases count as "not ready" and do not count as an error.
     */
    private boolean isThisServerAlreadyDefinedAsMasterOrSlave()
    {
        LOGGER.info("isThisServerAlreadyDefinedAsMasterOrSlave");
        try
        {
            return moduleManagerTracker.getService().getModuleByClass(CoreModule.class).isMasterAndSlaveServerAlreadyDefined();
        }
        catch (ServiceNotFoundException e)
        {
            return false;
        }
        catch (ModuleNotFoundException ex)
        {
            return false;
        }
    }

    private boolean isBackupManagerInitialized()
    {
        LOGGER.debug("isBackupManagerInitialized");
        try
        {
            // Returns false while the BackupManager service is missing.
            return backupManagerTracker.getService().isInitialized();
        }
        catch (ServiceNotFoundException e)
        {
            return false;
        }
    }

    /**
     * All declared exceptions reach the Throwable catch in the runnable, which logs them and ends
     * that run.
     */
    private File[] getDeploymentExportFilesFromKarafDeployFolderSortedByFilenameAscending() throws ServiceNotFoundException, InvalidSyntaxException, IOException
    {
        LOGGER.info("getDeploymentExportFilesFromKarafDeployFolderSortedByFilenameAscending");
        File deployFolder = FelixFileinstallUtil.getDeployFolder(bundleContext);

        // retrieve the files from the deployfolder
        FilenameFilter filter = new FilenameFilter()
        {
            public boolean accept(File f, String name)
            {
                return name.endsWith(DEPLOYMENT_FILE_EXTENSION);
            }
        };
        // listFiles returns null when the path is not a directory or an I/O error occurs.
        File[] deploymentExportFiles = deployFolder.listFiles(filter);

        // is deployfolder empty?
        if (deploymentExportFiles == null || deploymentExportFiles.length == 0)
            return null;

        // sort alphabetical by filename
        Arrays.sort(deploymentExportFiles, (file1, file2) -> file1.getName().compareTo(file2.getName()));

        return deploymentExportFiles;
    }

    private boolean renameFile(File deploymentExportFile, String fileExtensionPostfix)
    {
        LOGGER.info("renameFile deploymentExportFile={}, fileExtensionPostfix={}", deploymentExportFile, fileExtensionPostfix);
        // The new name is the absolute path plus the postfix, for example
        // "…/x.bpc-deployment-export" becomes "…/x.bpc-deployment-export.error".
        File processedDeploymentExportFile = new File(deploymentExportFile.getAbsolutePath() + fileExtensionPostfix);
        // renameTo reports failure by returning false, not by throwing.
        if (deploymentExportFile.renameTo(processedDeploymentExportFile))
            return true;

        LOGGER.error("Failed to rename the file '{}' to '{}'. The file is skipped while it stays in the folder.", deploymentExportFile, processedDeploymentExportFile);
        // Kept here so that later runs skip the file while it remains in the folder.
        filesNotRenamed.add(deploymentExportFile);
        return false;
    }

    private boolean wasCausedByInterruptedException(Throwable throwable)
    {
        // Walks getCause until it reaches null, so it matches an InterruptedException at any
        // depth.
        while (throwable != null)
        {
            if (throwable instanceof InterruptedException)
                return true;

            throwable = throwable.getCause();
        }

        return false;
    }

    /**
     * Returns true only when the JSON parses, has settings and every related module ID resolves. A
     * false result either renames the file or, when a module is missing, leaves it unchanged.
     */
    private boolean canImportFile(File deploymentExportFile)
    {
        LOGGER.info("canImportFile deploymentExportFile={}", deploymentExportFile);
        DeploymentData deploymentData;

        try
        {
            // The whole file is parsed here only for checking. importFile parses it again, so each
            // imported file is read twice.
            deploymentData = JsonUtil.convertJsonFileToPojo(deploymentExportFile, DeploymentDataImpl.class);

            if (!deploymentData.hasSettingsToDeploy())
            {
                LOGGER.info("The given deployment file '{}' does not contain any settings related data. Renaming the file so that it does not get processed again.", deploymentExportFile);
                renameFile(deploymentExportFile, DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_EMPTY);
                return false;
            }
        }
        catch (Exception ex)
        {
            LOGGER.error("Failed to check if the file '{}' can be used for deployment importer. Renaming the file so that it does not get processed again.", deploymentExportFile, ex);
            renameFile(deploymentExportFile, DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_INVALID);
            return false;
        }

        try
        {
            ModuleManager moduleManager = moduleManagerTracker.getService();

            if (deploymentData.hasSettingsToDeploy())
            {
                // before importing a deployment export file, make sure that all modules for which settings from the export file should be set
                // have already been loaded. Otherwise the deployment importer will fail for those settings/data from the export file related
                // to modules which have not been loaded yet.

                Set<String> relatedModuleIDs = deploymentData.getSettingsToDeploy().getRelatedModuleIDs();

                // If any single ID is missing, the method returns false without renaming, so the
                // file is tried on every run until the module loads. An empty set passes.
                for (String relatedModuleID : relatedModuleIDs)
                {
                    LOGGER.info("Checking if the module '{}' has been loaded by the module manager.", relatedModuleID);
                    try
                    {
                        moduleManager.getModuleById(relatedModuleID); // module of an entry was/is not available, which means we must return "false" so that we do not run the deployment importer now
                    }
                    catch (ModuleNotFoundException ex)
                    {
                        LOGGER.warn("Deployment importer cannot run with missing (not yet loaded) module '{}'. Will try again later ...", relatedModuleID);
                        return false;
                    }
                }
                return true;
            }
            else
            {
                return true;
            }
        }
        catch (Exception ex)
        {
            // Reached, for example, when the ModuleManager service is missing at this point.
            // Unlike the readiness gates in run(), this renames the file to .error.
            LOGGER.error("Failed to check if the file '{}' can be used for deployment importer.", deploymentExportFile, ex);
            renameFile(deploymentExportFile, DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_ERROR);
            return false;
        }
    }

    private void importFile(File deploymentExportFile) throws SystemException, IOException
    {
        LOGGER.info("importFile deploymentExportFile={}", deploymentExportFile);
        DeploymentManager deploymentManager = deploymentManagerTracker.getService();
        CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
        // The import runs under a DeploymentImporterSession, not a user's session. The initiator
        // records the source as "from-deploy-folder" together with the configured BPC name and
        // server UUID.
        UserSession userSession = new DeploymentImporterSession();
        DeploymentInitiator deploymentInitiator = new DeploymentInitiatorImpl("from-deploy-folder", coreBundleConfiguration.getBpcName(), coreBundleConfiguration.getServerUUID());
        DeploymentData deploymentData = JsonUtil.convertJsonFileToPojo(deploymentExportFile, DeploymentDataImpl.class);
        // The last argument is true unless the file's skip-validation flag is set.
        deploymentManager.importDeployment(userSession, deploymentInitiator, deploymentData, false, !deploymentData.isSkipValidation());
    }
}
