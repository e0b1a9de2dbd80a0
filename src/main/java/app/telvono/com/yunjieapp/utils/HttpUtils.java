/*
 * Posts a file as a multipart part named "file" and returns the response body as a string. Both
 * methods send ActionUtils.sessionid as the cookie header, so uploads carry the session held
 * there. upload2 can add text fields, returns the body only on HTTP 200, and lets network errors
 * reach the caller. upload returns any body whatever the status, logs errors, and returns "" on
 * failure.
 */
package app.telvono.com.yunjieapp.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpUtils {
    public static String upload2(String url, File file,
            Map<String, String> params) throws ClientProtocolException,
            IOException {
        // Returned as "" when the status is not 200.
        String path = "";
        CloseableHttpClient httpClient = HttpClientBuilder.create().build();
        HttpPost post = new HttpPost(url);
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder
                .create();
        // The server must expect the field name "file".
        multipartEntityBuilder.addBinaryBody("file", file);
        if(params != null){
            // Each map entry becomes a text part. A null map adds none.
            for(String key:params.keySet()){
                multipartEntityBuilder.addTextBody(key, params.get(key));
            }
        }

        HttpEntity reqEntity = multipartEntityBuilder.build();
        post.setEntity(reqEntity);
        post.setHeader("cookie", ActionUtils.sessionid);
        CloseableHttpResponse response = null;
        try {
            response = httpClient.execute(post);// 发送请求并获得响应
            HttpEntity entity = response.getEntity();
            // 读取服务器返回过来的json字符串数据

            int stateCode = response.getStatusLine().getStatusCode();
            // For any other status the body is not read. Exceptions from execute propagate after
            // the finally block.
            if (stateCode == HttpStatus.SC_OK) {
                // With no charset given, the platform default is used, which is UTF-8 on Android.
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        entity.getContent()));
                StringBuffer strBuffer = new StringBuffer();
                String line = null;
                // 读到流末尾为止
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, so the lines are joined with no separator.
                    strBuffer.append(line);
                }
                path = strBuffer.toString();
                System.out.println(path);
            }
        } finally {
            // Also runs when execute throws.
            httpClient.close();
            if(response != null) {
                response.close();
            }
        }
        return path;
    }

    @SuppressWarnings("deprecation")
    public static String upload(String url, File file) {
        String path = "";
        CloseableHttpClient httpClient = HttpClients.createDefault();
        try {
            HttpPost post = new HttpPost(url);
            // 把文件转换成流对象FileBody
            FileBody bin = new FileBody(file);
            HttpEntity reqEntity = MultipartEntityBuilder.create().addPart("file", bin).build();
            post.setEntity(reqEntity);
            post.setHeader("cookie", ActionUtils.sessionid);
            CloseableHttpResponse response = httpClient.execute(post);
            // The inner finally closes the response even when reading the body fails.
            try {
                System.out.println(response.getStatusLine());
                HttpEntity resEntity = response.getEntity();
                if (resEntity != null) {
                    // Reads the whole body into a string.
                    path = EntityUtils.toString(response.getEntity());
                    System.out.println(path);
                    System.out.println("Response content length: " + resEntity.getContentLength());
                }
            } finally {
                response.close();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                httpClient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return path;
    }

}
