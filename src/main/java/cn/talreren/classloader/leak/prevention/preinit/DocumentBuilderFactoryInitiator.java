/*
 * Creates a DocumentBuilderFactory and a DocumentBuilder and discards them, so the JAXP
 * implementation is located and loaded during this step. Exceptions from either call go to
 * preventor.error.
 */
package cn.talreren.classloader.leak.prevention.preinit;

import cn.talreren.classloader.leak.prevention.ClassLoaderLeakPreventor;
import cn.talreren.classloader.leak.prevention.PreClassLoaderInitiator;

import javax.xml.parsers.DocumentBuilderFactory;

public class DocumentBuilderFactoryInitiator implements PreClassLoaderInitiator {

    @Override
    public void doOutsideClassLoader(ClassLoaderLeakPreventor preventor) {
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (Exception ex) {
            preventor.error(ex);
        }
    }

}
