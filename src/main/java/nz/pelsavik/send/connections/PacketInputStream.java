package nz.pelsavik.send.connections;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.pelsavik.send.FileListPacket;
import nz.pelsavik.send.InfoPacket;
import nz.pelsavik.send.helpers.Enums;

/**
 * Reads the packets that come over a link. Only the classes an InfoPacket or a FileListPacket is
 * made of are resolved, so an object of any other class is refused before it is built.
 */
public class PacketInputStream extends ObjectInputStream {
    private static final List<String> PACKET_CLASSES = Arrays.asList(InfoPacket.class.getName(),
            FileListPacket.class.getName(), ArrayList.class.getName(), Long.class.getName(),
            Number.class.getName(), Enums.ConnectModes.class.getName(), Enum.class.getName());

    public PacketInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (!PACKET_CLASSES.contains(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "Unexpected class in packet");
        }
        return super.resolveClass(desc);
    }
}
