/*
 * Answers one request per socket by parsing the request line, mapping the decoded path onto a root
 * and writing an HTTP/1.0 response. The response is either a link listing built by listing or the
 * raw file bytes. Every reply except the file download goes through respond.
 */
package app.camera3

import java.io.File
import java.io.OutputStream
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * One HTTP request of the debug "download files to computer" server (DispatchTask kinds 19-22): a
 * GET of a directory under the app's files dir ("/files/...") or external files dir
 * ("/external/...") lists it as links, a GET of a file sends it, and "/" lists both roots. Paths
 * that leave a root are refused.
 */
class FileDownloadHandler(
    private val filesDir: File,
    private val externalFilesDir: File?,
) {
    fun handle(socket: Socket) {
        // use closes the socket on every return, the early ones included.
        socket.use { client ->
            val requestLine = client.getInputStream().bufferedReader().readLine() ?: return
            val parts = requestLine.split(' ')
            val out = client.getOutputStream()
            if (parts.size < 2 || parts[0] != "GET") {
                respond(out, "405 Method Not Allowed", "text/plain", "GET only".toByteArray())
                return
            }
            // The query is cut before decoding, so "/files/a%20b.txt?x=1" becomes "/files/a
            // b.txt".
            val path = URLDecoder.decode(parts[1].substringBefore('?'), "UTF-8")
            if (path == "/") {
                // The "external" root appears only when that directory exists.
                listing(out, "/", listOfNotNull("files", externalFilesDir?.let { "external" }))
                return
            }
            val rootName = path.removePrefix("/").substringBefore('/')
            val root = when (rootName) {
                "files" -> filesDir
                "external" -> externalFilesDir
                else -> null
            }
            // For "/files/logs/a.txt", rootName is "files" and the child "/logs/a.txt" resolves
            // under filesDir; canonicalFile collapses "..".
            val target = root?.let { File(it, path.removePrefix("/$rootName")).canonicalFile }
            // A target whose canonical path lies outside the root gets the same 404 as a missing
            // one.
            if (root == null || target == null || !target.path.startsWith(root.canonicalPath) || !target.exists()) {
                respond(out, "404 Not Found", "text/plain", "Not found".toByteArray())
                return
            }
            if (target.isDirectory) {
                // Entries are sorted, and directories get a trailing "/"; an unreadable directory
                // lists nothing.
                listing(out, path.trimEnd('/') + "/", target.listFiles()?.map { it.name + if (it.isDirectory) "/" else "" }.orEmpty().sorted())
                return
            }
            out.write(
                ("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: ${target.length()}\r\n" +
                    "Content-Disposition: attachment; filename=\"${target.name}\"\r\n\r\n").toByteArray(),
            )
            // The body is streamed after the headers, and Content-Length was taken from length()
            // before the copy.
            target.inputStream().use { it.copyTo(out) }
            out.flush()
        }
    }

    private fun listing(out: OutputStream, base: String, names: List<String>) {
        // The name is encoded without its trailing "/", "+" is turned into "%20" for spaces, and
        // the "/" is added back so directory links stay directories.
        val links = names.joinToString("") { name ->
            "<li><a href=\"$base${URLEncoder.encode(name.trimEnd('/'), "UTF-8").replace("+", "%20")}${if (name.endsWith("/")) "/" else ""}\">$name</a></li>"
        }
        respond(out, "200 OK", "text/html; charset=utf-8", "<html><body><ul>$links</ul></body></html>".toByteArray())
    }

    private fun respond(out: OutputStream, status: String, contentType: String, body: ByteArray) {
        out.write("HTTP/1.0 $status\r\nContent-Type: $contentType\r\nContent-Length: ${body.size}\r\n\r\n".toByteArray())
        out.write(body)
        out.flush()
    }
}
