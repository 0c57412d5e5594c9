/*
 * Sends three requests through one HttpBaseRequest to the base URL given as the first argument and
 * prints each result: a GET with query values, a POST with a body map, and a multipart upload of a
 * temporary text file plus one text field.
 */
import cn.yj.tools.http.request.HttpBaseRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class Example {

    public static void main(String[] args) throws Exception {
        // With no argument this throws ArrayIndexOutOfBoundsException before any request is made.
        String baseUrl = args[0];
        HttpBaseRequest request = new HttpBaseRequest();

        Map<String, Object> query = new HashMap<>();
        query.put("city", "Beijing");
        query.put("page", 1);
        System.out.println("GET: " + request.httpGet(baseUrl + "/weather", query));

        Map<String, Object> body = new HashMap<>();
        body.put("name", "yj");
        body.put("age", 18);
        System.out.println("POST: " + request.httpPost(baseUrl + "/users", body));

        File file = File.createTempFile("example", ".txt");
        // The temporary file is removed when the JVM exits normally.
        file.deleteOnExit();
        Files.write(file.toPath(), "hello upload".getBytes(StandardCharsets.UTF_8));
        Map<String, File> files = new HashMap<>();
        // The map key becomes the form part name, as RequestTest shows with name="doc".
        files.put("file", file);
        Map<String, Object> fields = new HashMap<>();
        fields.put("description", "a small text file");
        System.out.println("UPLOAD: " + request.postFormData(baseUrl + "/upload", files, fields));
    }
}
