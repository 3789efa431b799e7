package taldatix.viewer;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * This is our own classloader which will load classes and resources
 * from an arbitrary Jar file when they are sub modules.
 *
 */
public class PlModuleLoader extends ClassLoader {
  
    /**
     * Each loader keeps its own cache, keyed by class name, so the same name from two jars gives
     * each jar its own class.
     */
    private Map myLoaded = new HashMap();
  
    private String myJarFile;
  
    public PlModuleLoader(String file) throws Exception {
        myJarFile = file;
    }
  
    protected Class findClass(String name) throws ClassNotFoundException {
        Class c = (Class)myLoaded.get(name);
        if (c == null) {
            byte[] b = loadBytes(name.replace('.', '/')+".class");
            if (b == null) throw new ClassNotFoundException(name);
            c = defineClass(name, b, 0, b.length);
            if (c == null) throw new ClassNotFoundException(name);
            myLoaded.put(name, c);
        }
        return c;
    }
    
    protected URL findResource(String name) {
        // Builds a jar URL into this loader's file; a malformed location yields null, which
        // ClassLoader treats as not found.
        String location = "jar:file:" + myJarFile + "!/" + name;
        URL u = null;
        try {
            u = new URL(location);
        }
        catch (Exception e) {
        }
        return u;
    }
    
    private byte[] loadBytes(String name) throws ClassNotFoundException {
        byte[] b = null;
        try {
            String location = "jar:file:" + myJarFile + "!/" + name;
            URL cls = new URL(location);
            InputStream is = cls.openStream();
            // The buffer is sized from the jar entry's recorded size; read() returning -1 at end
            // of stream would be stored as byte 0xFF. The stream is closed on an error too.
            try {
                b = new byte[(int)((JarURLConnection)cls.openConnection()).
                    getJarEntry().getSize()];
                for (int i = 0; i < b.length; ++i) b[i] = (byte)is.read();
            } finally {
                is.close();
            }
        } catch (IOException e) {
            // Returning null turns any I/O failure into ClassNotFoundException in findClass.
            return null;
        }
        return b;
    }
}
