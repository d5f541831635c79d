/*
 * Holds the status code, message, body and headers of one HTTP response as public fields, with a
 * success check and a text form that leaves out the headers.
 */
package app.net.proxy;

import java.util.HashMap;
import java.util.Map;

public class HttpResponse {
        public int code;
        public String message;
        public String body;
        public final Map<String, String> headers = new HashMap<>();

        public boolean isSuccess() {
            // Checks the first digit of the code as text, so 200 and 204 count as success while
            // 301 and 404 do not.
            return String.valueOf(code).startsWith("2");
        }

        @Override
        public String toString() {
            return "HttpResp{" +
                    "code=" + code +
                    ", message='" + message + '\'' +
                    ", body='" + body + '\'' +
                    '}';
        }
    }
