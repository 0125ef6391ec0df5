/*
 * Holds the request url and the raw response bytes that HttpThread puts in a success message's
 * obj.
 */
package cc.dallano.http;

public class NetworkObj {

    private String url;
    private byte[] data;
    
    public String getUrl() {
        return url;
    }

    public byte[] getData() {
        return data;
    }

    public NetworkObj(String url, byte[] data) {
        this.url = url;
        this.data = data;
    }

}
