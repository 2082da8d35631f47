import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;

import org.microemu.cldc.file.FileSystem;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * Stand-in for the phone's JSR-75 file system, not part of DROS: MicroEmulator's own FileSystem,
 * which does all the real work, with file connections whose setFileConnection also moves, as
 * JSR-75 says, to ".." (the parent directory) or to an entry of the current directory; a name that
 * does not exist throws IllegalArgumentException and the connection stays where it was.
 * MicroEmulator 2.0.4 leaves setFileConnection empty. Register it with --impl ChangeDirFileSystem.
 */
public class ChangeDirFileSystem extends FileSystem {
	public void registerImplementation(Map parameters) {
		super.registerImplementation(parameters);
		final ConnectorDelegate files = ImplFactory.getCGFImplementation("file:///");
		ImplFactory.unregistedGCF("file", files);
		ImplFactory.registerGCF("file", new ConnectorAdapter() {
			public Connection open(String url, final int mode, final boolean timeouts) throws IOException {
				final FileConnection[] current = { (FileConnection) files.open(url, mode, timeouts) };
				return (Connection) Proxy.newProxyInstance(FileConnection.class.getClassLoader(),
						new Class[] { FileConnection.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (!method.getName().equals("setFileConnection")) {
							try {
								return method.invoke(current[0], args);
							} catch (InvocationTargetException e) {
								throw e.getTargetException();
							}
						}
						String name = (String) args[0];
						String here = current[0].getURL();
						String there = name.equals("..") || name.equals("../")
								? here.substring(0, here.lastIndexOf('/', here.length() - 2) + 1) : here + name;
						if (there.length() <= "file:///".length())
							throw new IOException("A root has no parent directory");
						FileConnection next = (FileConnection) files.open(there, mode, timeouts);
						if (!next.exists()) {
							next.close();
							throw new IllegalArgumentException(name + " does not exist");
						}
						current[0].close();
						current[0] = next;
						return null;
					}
				});
			}
		});
	}
}
