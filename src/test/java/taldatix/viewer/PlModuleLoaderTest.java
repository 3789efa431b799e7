/*
 * Builds a temporary jar from the compiled PlModuleLog classes on the test class path.
 * PlModuleLoader then defines the module class from that jar, and the test checks that the class
 * has the Register entry point modules are called through.
 */
package taldatix.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

/** Job 21: a module class is loaded from modules/<name>.jar. */
public class PlModuleLoaderTest {
    @Test
    public void loadsModuleClassFromJar() throws Exception {
        File jar = File.createTempFile("PlModuleLog", ".jar");
        jar.deleteOnExit();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        // The nested LogWindow class goes into the jar too, so it can be loaded beside the outer
        // class.
        for (String c : new String[] { "PlModuleLog", "PlModuleLog$LogWindow" }) {
            String entry = "taldatix/modules/PlModuleLog/" + c + ".class";
            out.putNextEntry(new JarEntry(entry));
            // Paths.get on the resource URI works only while the test classes are plain files, not
            // packed in a jar.
            out.write(Files.readAllBytes(Paths.get(getClass().getClassLoader().getResource(entry).toURI())));
        }
        // Closing the stream finishes the jar before the loader opens it.
        out.close();

        PlModuleLoader loader = new PlModuleLoader(jar.getPath());
        // loadClass would find the class on the test class path first, so go to the jar directly.
        Class c = loader.findClass("taldatix.modules.PlModuleLog.PlModuleLog");
        // assertSame proves this loader defined the class, not a parent loader.
        assertSame(loader, c.getClassLoader());
        // getMethod throws if there is no public Register(PlRegistryInterface, String[]), which
        // fails the test.
        assertEquals("Register", c.getMethod("Register", PlRegistryInterface.class, String[].class).getName());
    }
}
