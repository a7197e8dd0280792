#!/usr/bin/env python3
"""Stand-in for Google Cloud Storage, for tests and local runs; not part of the program.

No emulator of Google Cloud Storage is served by a package registry, so this small HTTP server
answers the JSON API calls that the Google Cloud Storage Java client makes for the file storage:
buckets list and insert, objects list, get (metadata and media), insert (resumable upload) and
delete, plus downloads through V4 signed URLs (the signature itself is not checked,
its expiry is) and the OAuth token request of a service account key. Objects are kept in memory.
Usage: gcs_stub.py [port]  (default 4443, listens on 127.0.0.1)
"""
import base64
import gzip
import hashlib
import json
import re
import sys
import threading
import time
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

BUCKETS = {}   # name -> {"meta": {...}, "objects": {name: {"meta": {...}, "data": bytes}}}
UPLOADS = {}   # upload id -> {"bucket", "meta", "data": bytearray}
LOCK = threading.Lock()
GENERATION = [int(time.time() * 1000000)]

CRC32C_TABLE = []
for i in range(256):
    c = i
    for _ in range(8):
        c = (c >> 1) ^ 0x82F63B78 if c & 1 else c >> 1
    CRC32C_TABLE.append(c)


def crc32c(data):
    crc = 0xFFFFFFFF
    for b in data:
        crc = CRC32C_TABLE[(crc ^ b) & 0xFF] ^ (crc >> 8)
    return (crc ^ 0xFFFFFFFF).to_bytes(4, "big")


def now():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3] + "Z"


def store_object(bucket, meta, data):
    """Stores the object and returns its metadata resource; the bucket must exist."""
    name = meta["name"]
    old = BUCKETS[bucket]["objects"].get(name)
    GENERATION[0] += 1
    stamp = now()
    resource = {
        "kind": "storage#object",
        "id": "%s/%s/%d" % (bucket, name, GENERATION[0]),
        "selfLink": "/storage/v1/b/%s/o/%s" % (bucket, quote(name, safe="")),
        "name": name,
        "bucket": bucket,
        "generation": str(GENERATION[0]),
        "metageneration": "1",
        "contentType": meta.get("contentType") or "application/octet-stream",
        "storageClass": "STANDARD",
        "size": str(len(data)),
        "md5Hash": base64.b64encode(hashlib.md5(data).digest()).decode(),
        "crc32c": base64.b64encode(crc32c(data)).decode(),
        "etag": base64.b64encode(hashlib.md5(data).digest()).decode(),
        "timeCreated": old["meta"]["timeCreated"] if old else stamp,
        "updated": stamp,
    }
    BUCKETS[bucket]["objects"][name] = {"meta": resource, "data": bytes(data)}
    return resource


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.command, self.path))

    # --- answers -------------------------------------------------------------------------
    def send(self, status, body=b"", content_type="application/json", headers=None):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        self.send_response(status)
        if body or status not in (204, 304):
            self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for key, value in (headers or {}).items():
            self.send_header(key, value)
        self.end_headers()
        self.wfile.write(body)

    def error(self, status, message):
        self.send(status, {"error": {"code": status, "message": message,
                                     "errors": [{"message": message, "domain": "global", "reason": "notFound" if status == 404 else "invalid"}]}})

    def body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", ""):
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    break
                data += self.rfile.read(size)
                self.rfile.readline()
        else:
            length = int(self.headers.get("Content-Length") or 0)
            data = self.rfile.read(length) if length else b""
        if self.headers.get("Content-Encoding") == "gzip":
            data = gzip.decompress(data)
        return data

    def bucket_or_404(self, bucket):
        if bucket not in BUCKETS:
            self.error(404, "The specified bucket does not exist.")
            return None
        return BUCKETS[bucket]

    # --- routing -------------------------------------------------------------------------
    def route(self):
        url = urlsplit(self.path)
        query = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        parts = [unquote(p) for p in url.path.split("/")[1:]]
        if parts and parts[0] == "download":
            parts = parts[1:]
        with LOCK:
            if parts == ["token"] and self.command == "POST":
                self.body()
                return self.send(200, {"access_token": "stand-in-" + uuid.uuid4().hex, "token_type": "Bearer", "expires_in": 3600})
            if parts[:2] == ["storage", "v1"] and len(parts) >= 3 and parts[2] == "b":
                return self.json_api(parts[3:], query)
            if parts[:3] == ["upload", "storage", "v1"] and len(parts) == 6 and parts[3] == "b" and parts[5] == "o":
                return self.upload(parts[4], query)
            if len(parts) >= 2 and self.command == "GET" and "X-Goog-Signature" in query:
                return self.signed_download(parts[0], "/".join(parts[1:]), query)
            self.body()
            return self.error(404, "Unknown path " + url.path)

    do_GET = do_POST = do_PUT = do_DELETE = lambda self: self.route()

    def json_api(self, rest, query):
        if not rest:
            if self.command == "GET":
                items = [b["meta"] for _, b in sorted(BUCKETS.items())]
                return self.send(200, {"kind": "storage#buckets", "items": items})
            if self.command == "POST":
                meta = json.loads(self.body() or b"{}")
                name = meta.get("name")
                if not name:
                    return self.error(400, "A bucket name is required.")
                if name in BUCKETS:
                    return self.send(409, {"error": {"code": 409, "message": "The bucket exists already."}})
                BUCKETS[name] = {"meta": {"kind": "storage#bucket", "id": name, "name": name, "timeCreated": now(),
                                          "updated": now(), "metageneration": "1", "location": "US", "storageClass": "STANDARD"},
                                 "objects": {}}
                return self.send(200, BUCKETS[name]["meta"])
        bucket = self.bucket_or_404(rest[0])
        if bucket is None:
            return self.body()
        if len(rest) == 1 or rest[1] != "o":
            return self.error(404, "Unknown path")
        if len(rest) == 2:
            return self.list_objects(bucket, query)
        name = "/".join(rest[2:])
        obj = bucket["objects"].get(name)
        self.body()
        if obj is None:
            return self.error(404, "No such object: %s/%s" % (rest[0], name))
        if self.command == "DELETE":
            del bucket["objects"][name]
            return self.send(204)
        if query.get("alt") == "media":
            return self.media(obj, {})
        return self.send(200, obj["meta"])

    def list_objects(self, bucket, query):
        names = sorted(bucket["objects"])
        start = query.get("startOffset")
        token = query.get("pageToken")
        names = [n for n in names if (not start or n >= start) and (not token or n > token)]
        size = int(query.get("maxResults") or 1000)
        page = names[:size]
        result = {"kind": "storage#objects", "items": [bucket["objects"][n]["meta"] for n in page]}
        if len(names) > size:
            result["nextPageToken"] = page[-1]
        return self.send(200, result)

    def media(self, obj, extra_headers):
        data = obj["data"]
        headers = {"x-goog-generation": obj["meta"]["generation"], "x-goog-metageneration": "1",
                   "x-goog-hash": "crc32c=%s,md5=%s" % (obj["meta"]["crc32c"], obj["meta"]["md5Hash"]),
                   "x-goog-stored-content-length": str(len(data)), "ETag": obj["meta"]["etag"]}
        headers.update(extra_headers)
        return self.send(200, data, obj["meta"]["contentType"], headers)

    def upload(self, bucket_name, query):
        upload_type = query.get("uploadType")
        if self.command == "POST" and upload_type == "resumable":
            if self.bucket_or_404(bucket_name) is None:
                return self.body()
            meta = json.loads(self.body() or b"{}")
            meta.setdefault("name", query.get("name"))
            upload_id = uuid.uuid4().hex
            UPLOADS[upload_id] = {"bucket": bucket_name, "meta": meta, "data": bytearray()}
            location = "http://%s/upload/storage/v1/b/%s/o?uploadType=resumable&upload_id=%s" % (
                self.headers.get("Host"), quote(bucket_name, safe=""), upload_id)
            return self.send(200, b"", headers={"Location": location, "X-GUploader-UploadID": upload_id})
        if self.command == "PUT" and "upload_id" in query:
            upload = UPLOADS.get(query["upload_id"])
            chunk = self.body()
            if upload is None:
                return self.error(404, "No such upload.")
            content_range = self.headers.get("Content-Range", "")
            match = re.match(r"bytes (\d+)-(\d+)/(\d+|\*)$", content_range) or re.match(r"bytes \*/(\d+|\*)$", content_range)
            total = None
            if match and len(match.groups()) == 3:
                first = int(match.group(1))
                del upload["data"][first:]
                upload["data"] += chunk
                total = match.group(3)
            elif match:
                total = match.group(1)
            if total is not None and total != "*" and len(upload["data"]) == int(total):
                del UPLOADS[query["upload_id"]]
                if upload["bucket"] not in BUCKETS:
                    return self.error(404, "The specified bucket does not exist.")
                return self.send(200, store_object(upload["bucket"], upload["meta"], upload["data"]))
            headers = {"Range": "bytes=0-%d" % (len(upload["data"]) - 1)} if upload["data"] else {}
            return self.send(308, b"", "text/plain", headers)
        self.body()
        return self.error(400, "Unsupported upload.")

    def signed_download(self, bucket_name, name, query):
        self.body()
        try:
            signed_at = datetime.strptime(query.get("X-Goog-Date", ""), "%Y%m%dT%H%M%SZ").replace(tzinfo=timezone.utc)
            expires = int(query.get("X-Goog-Expires", "0"))
        except ValueError:
            return self.send(400, b"<Error><Code>InvalidArgument</Code></Error>", "application/xml")
        if (datetime.now(timezone.utc) - signed_at).total_seconds() > expires:
            return self.send(400, b"<Error><Code>ExpiredToken</Code></Error>", "application/xml")
        obj = BUCKETS.get(bucket_name, {}).get("objects", {}).get(name)
        if obj is None:
            return self.send(404, b"<Error><Code>NoSuchKey</Code></Error>", "application/xml")
        extra = {}
        if query.get("response-content-disposition"):
            extra["Content-Disposition"] = query["response-content-disposition"]
        return self.media(obj, extra)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 4443
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("GCS stand-in listening on http://127.0.0.1:%d" % port, flush=True)
    server.serve_forever()
