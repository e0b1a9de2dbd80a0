/*
 * Reads a stream to its end into a byte array held wholly in memory. The input stream is closed
 * even when reading fails.
 */
package app.telvono.com.yunjieapp.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class StreamTool {
    public static byte[] readInputStream(InputStream inputStream) throws Exception{
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] bytes = new byte[1024];
        int i = 0;
        try {
            // Copies up to 1024 bytes per read until read returns -1.
            while((i=inputStream.read(bytes))!=-1){
                bout.write(bytes,0,i);
            }
            bout.close();
        } finally {
            inputStream.close();
        }
        return bout.toByteArray();
    }
}
