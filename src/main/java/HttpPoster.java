/*
 * Sends form-encoded content by HTTP POST and returns the response body, decoded byte by byte from
 * single-byte Cyrillic into a String. Each call opens, uses and closes its own connection. The
 * result is also kept in the response field, which is reset to null first, so a failed call
 * returns null instead of an earlier result.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpPoster {
    private String response = null;

    public final String post(final String url, final String content) {
        HttpConnection con = null;
        OutputStream out = null;
        response = null;
        InputStream is = null;
        int j;
        try {
            try {
                con = (HttpConnection) Connector.open(url);
                con.setRequestMethod(HttpConnection.POST);
                con.setRequestProperty("User-Agent",
                    "Profile/MIDP-1.0 Confirguration/CLDC-1.0");
                con.setRequestProperty( "Accept-Language", "ru");
                con.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
                out = con.openOutputStream();
                out.write(content.getBytes());
                final StringBuffer responses = new StringBuffer();
                is = con.openDataInputStream();
                // map single-byte Cyrillic (cp1251) to Unicode
                while ((j = is.read()) != -1) {
                    // Bytes 192 to 255 shift by 848, so 192 becomes 1040 and 255 becomes 1103;
                    // bytes below 128 and any other unmatched byte keep their value.
                    if (j >= 192 && j <= 255) {
                        j += 848;
                    }
                    if (j == 168) {
                        j = 1025;
                    }       
                    if (j == 184) {
                        j = 1105;
                    }
                    responses.append((char) j);
                }
                response = responses.toString();
            } finally {
                if (is != null) {
                    is.close(); 
                }
                
                if (out != null) {
                    out.close();
                }
                
                if (con != null) {
                    con.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

}
