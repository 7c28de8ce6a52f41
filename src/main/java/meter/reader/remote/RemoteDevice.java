package meter.reader.remote;

/** A meter found on the network: the name it announces and where its server listens. */
public class RemoteDevice {
    public final String name;
    public final String host;
    public final int port;

    public RemoteDevice(String name, String host, int port) {
        this.name = name;
        this.host = host;
        this.port = port;
    }
}
