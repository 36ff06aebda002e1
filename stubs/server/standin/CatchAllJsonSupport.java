/*
 * Part of the stand-in of the app's backend server (see RemoteServer); not part of the app.
 */
package standin;

import com.corundumstudio.socketio.AckCallback;
import com.corundumstudio.socketio.protocol.AckArgs;
import com.corundumstudio.socketio.protocol.Event;
import com.corundumstudio.socketio.protocol.JacksonJsonSupport;
import com.corundumstudio.socketio.protocol.JsonSupport;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * netty-socketio hands an event only to the listeners of its name. This reads the name of each
 * incoming event first and has the server listen to it, so every event the app emits is heard.
 */
class CatchAllJsonSupport implements JsonSupport {

    private final JsonSupport delegate = new JacksonJsonSupport();
    private final JsonFactory factory = new JsonFactory();
    private final RemoteServer server;

    CatchAllJsonSupport(RemoteServer server) {
        this.server = server;
    }

    @Override
    public <T> T readValue(String namespaceName, ByteBufInputStream src, Class<T> valueType) throws IOException {
        if (valueType == Event.class) {
            src.mark(Integer.MAX_VALUE);
            JsonParser parser = factory.createParser((InputStream) src);
            if (parser.nextToken() == JsonToken.START_ARRAY && parser.nextToken() == JsonToken.VALUE_STRING) {
                server.listenTo(parser.getText());
            }
            src.reset();
        }
        return delegate.readValue(namespaceName, src, valueType);
    }

    @Override
    public AckArgs readAckArgs(ByteBufInputStream src, AckCallback<?> callback) throws IOException {
        return delegate.readAckArgs(src, callback);
    }

    @Override
    public void writeValue(ByteBufOutputStream out, Object value) throws IOException {
        delegate.writeValue(out, value);
    }

    @Override
    public void addEventMapping(String namespaceName, String eventName, Class<?>... eventClass) {
        delegate.addEventMapping(namespaceName, eventName, eventClass);
    }

    @Override
    public void removeEventMapping(String namespaceName, String eventName) {
        delegate.removeEventMapping(namespaceName, eventName);
    }

    @Override
    public List<byte[]> getArrays() {
        return delegate.getArrays();
    }
}
