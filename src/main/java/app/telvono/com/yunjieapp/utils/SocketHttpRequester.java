/*
 * Uploads form fields and one file over a raw socket as a hand-written HTTP/1.1 multipart request,
 * and reads back only the status line. The text parts are built in memory and the file is streamed
 * from disk, so the body length is added up in advance to fill in Content-Length.
 */
package app.telvono.com.yunjieapp.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Map;

public class SocketHttpRequester {

    /**
     * Writes a multipart/form-data POST by hand: each field, then the file under its parameter
     * name. Returns whether the server answered 200; a failed connection throws.
     */
    public static boolean post(String path, Map<String, String> params, FormFile file) throws Exception {
        final String BOUNDARY = "---------------------------7da2137580612";
        // The closing boundary, with the two trailing dashes that end the multipart body.
        final String ENDLINE = "--" + BOUNDARY + "--\r\n";

        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            text.append("--").append(BOUNDARY).append("\r\n");
            text.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"\r\n\r\n");
            text.append(entry.getValue()).append("\r\n");
        }
        String fileHead = "--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"" + file.getParameterName() + "\"; filename=\"" + file.getFilname() + "\"\r\n"
                + "Content-Type: " + file.getContentType() + "\r\n\r\n";
        byte[] textBytes = text.toString().getBytes("UTF-8");
        byte[] fileHeadBytes = fileHead.getBytes("UTF-8");
        // Must equal every body byte written below: the fields, the file header, the file bytes,
        // the CRLF after the file and the closing boundary. ENDLINE is all ASCII, so its character
        // count equals its byte count.
        long length = textBytes.length + fileHeadBytes.length + file.getFile().length() + 2 + ENDLINE.length();

        URL url = new URL(path);
        // A URL without a port uses port 80.
        int port = url.getPort() == -1 ? 80 : url.getPort();
        Socket socket = new Socket(url.getHost(), port);
        try {
            OutputStream out = socket.getOutputStream();
            // url.getFile() keeps the query string along with the path. Connection: close asks the
            // server to end the stream after its reply.
            String requestHead = "POST " + url.getFile() + " HTTP/1.1\r\n"
                    + "Host: " + url.getHost() + ":" + port + "\r\n"
                    + "Content-Type: multipart/form-data; boundary=" + BOUNDARY + "\r\n"
                    + "Content-Length: " + length + "\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(requestHead.getBytes("UTF-8"));
            out.write(textBytes);
            out.write(fileHeadBytes);
            InputStream in = new FileInputStream(file.getFile());
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            // Ends the file's data before the closing boundary; these are the 2 bytes counted in
            // length.
            out.write("\r\n".getBytes("UTF-8"));
            out.write(ENDLINE.getBytes("UTF-8"));
            out.flush();

            // 状态行: HTTP/1.1 200 OK
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String statusLine = reader.readLine();
            // Accepts status 200 under HTTP/1.0 or 1.1, for example "HTTP/1.1 200 OK". Any other
            // status, or a connection that closes before sending a line, returns false. The
            // response body is not read.
            return statusLine != null && statusLine.matches("HTTP/1\\.\\d 200.*");
        } finally {
            socket.close();
        }
    }
}
