/*
 * An immutable description of one file part in a multipart upload. SocketHttpRequester writes its
 * parameter name, file name and content type into the part header and streams the file's bytes as
 * the part body.
 */
package app.telvono.com.yunjieapp.utils;

import java.io.File;

/**
 * 上传的文件: its file name in the form, the local file, the form field and the content type.
 */
public class FormFile {
    private String filname;
    private File file;
    private String parameterName;
    private String contentType;

    public FormFile(String filname, File file, String parameterName, String contentType) {
        this.filname = filname;
        this.file = file;
        this.parameterName = parameterName;
        this.contentType = contentType;
    }

    public String getFilname() {
        return filname;
    }

    public File getFile() {
        return file;
    }

    public String getParameterName() {
        return parameterName;
    }

    public String getContentType() {
        return contentType;
    }
}
