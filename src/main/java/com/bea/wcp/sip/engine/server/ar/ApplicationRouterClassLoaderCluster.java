/*
 * Makes a managed server's local copy of a custom application router jar, and of the jars in the
 * lib directory beside it, match the copies served by the admin server. createLocalARFiles
 * connects through JNDI to the admin server URL taken from system properties and looks up a
 * RemoteResource. It rewrites each local file only when compareRemoteAndLocal finds that the bytes
 * differ. If no initial context can be made, it relies on a jar already present locally. The
 * constructors only pass the jar name or URLs to the parent loader, so ApplicationRouterManager
 * calls createLocalARFiles before constructing one.
 */
package com.bea.wcp.sip.engine.server.ar;

import com.bea.wcp.sip.i18n.EngineLogger;
import com.bea.wcp.sip.management.descriptor.resource.RemoteResource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Arrays;

import javax.naming.Context;
import javax.naming.NamingException;

import weblogic.jndi.Environment;

/**
 * This class is the ClassLoader for custom AR provided jar file on
 * a clustered (managed) server. Local copies of the AR jar and the jars
 * in its lib directory are fetched from the admin server when they differ.
 */
public class ApplicationRouterClassLoaderCluster extends ApplicationRouterClassLoaderSingle {
    /**
     * Set only by the String constructor; null when the loader is built from URLs.
     */
    private String arJarFileName = null;
    /**
     * Computed once, at class initialization, from the system properties.
     */
    private static final String adminServerURL = getAdminServerURL();
    private static final String managementUserName = System.getProperty("weblogic.management.username");
    private static final String managementPassword = System.getProperty("weblogic.management.password");
    
    private static final String PROTOCOL_HTTP = "http:";
    private static final String PROTOCOL_T3 = "t3:";
    private static final String PROTOCOL_HTTPS = "https:";
    private static final String PROTOCOL_T3S = "t3s:";
    
    private static String getAdminServerURL() {
        String url = System.getProperty("weblogic.management.server");
        if (url.toLowerCase().startsWith(PROTOCOL_HTTP))
            url = PROTOCOL_T3 + url.substring(PROTOCOL_HTTP.length());
        else if (url.toLowerCase().startsWith(PROTOCOL_HTTPS))
            url = PROTOCOL_T3S + url.substring(PROTOCOL_HTTPS.length());
        return url;
    }

    public ApplicationRouterClassLoaderCluster(URL[] urls) {
        super(urls);
    }
    
    public ApplicationRouterClassLoaderCluster(String arJarFileName) {
        super(arJarFileName);
        this.arJarFileName = arJarFileName;
    }

    public static void createLocalARFiles(String arJarFileName) throws ApplicationRouterException {
        Context ctx = null;
        try {
            // The directory comes from the absolute path, so a relative jar name is resolved
            // against the current working directory.
            File arDir = new File(arJarFileName).getAbsoluteFile().getParentFile();
            if (!arDir.exists()) {
                arDir.mkdirs();
            } else {
                if (!arDir.isDirectory())
                    throw new ApplicationRouterException(arDir.getAbsolutePath() + " is not a directory!");
            }
            File arFile = new File(arDir, new File(arJarFileName).getName());

            // Connect to the admin server to fetch the AR files.
            Environment env = new Environment();
            env.setReplicateBindings(false);
            env.setCreateIntermediateContexts(true);
            env.setProviderUrl(adminServerURL);
            // Principal and credentials are set only when non-empty; otherwise the context is
            // requested without them.
            if (managementUserName != null && !"".equals(managementUserName))
                env.setSecurityPrincipal(managementUserName);
            if (managementPassword != null && !"".equals(managementPassword))
                    env.setSecurityCredentials(managementPassword);
            
            // A failed initial context is not an error by itself: msiMode then accepts an existing
            // local jar as is, and the lib jars are neither fetched nor checked.
            boolean msiMode = false;
            try {
                ctx = env.getInitialContext();
            }
            catch(NamingException ne) {
                msiMode = true;
            }
            
            if(msiMode) {
                if (!arFile.exists()) {
                    // There is no means to get jar/resource files from Admin Server dynamically.
                    throw new ApplicationRouterException("Can't load custom AR in MSI Mode");
                }
            }
            else {
                RemoteResource remote = (RemoteResource) ctx.lookup("weblogic/wcp/sip/resource/AppRouterResource");
                // The admin server is asked for the file under the same name the caller passed,
                // not the absolute local path.
                byte[] data = remote.getRemoteFileContent(arJarFileName);

                // Writes only when the local file is missing, unreadable or different;
                // FileOutputStream truncates any old content first.
                if (!compareRemoteAndLocal(data, arFile)) {
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(arFile);
                        fos.write(data);
                        fos.flush();
                    }
                    catch(FileNotFoundException e) {
                        throw new ApplicationRouterException(e);
                    }
                    catch(IOException e) {
                        throw new ApplicationRouterException(e);
                    }
                    finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            }
                            catch(IOException e) {
                                // Do nothing.
                            }
                        }
                    }

                }

                // Fetch the additional jars of the lib directory.
                File libDir = new File(arDir, "lib");
                if (!libDir.exists()) {
                    libDir.mkdirs();
                } else {
                    if (!libDir.isDirectory())
                        throw new ApplicationRouterException(libDir.getAbsolutePath() + " is not a directory!");
                }

                String[] libs = remote.getAdditionalJarNamesInLib(arJarFileName);
                // Example: "ar/myar.jar" gives "ar/lib/", so lib "x.jar" is fetched as
                // "ar/lib/x.jar" and stored in the local lib directory beside the jar; a bare
                // "myar.jar" gives "lib/".
                String remoteLibDir = (getParent(arJarFileName) == null ? "" : getParent(arJarFileName) + "/") + "lib/";
                for (String lib : libs) {
                    String remoteLibFileName = remoteLibDir + lib;
                    data = remote.getRemoteFileContent(remoteLibFileName);

                    File libFile = new File(libDir, lib);
                    if (!compareRemoteAndLocal(data, libFile)) {
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(libFile);
                            fos.write(data);
                            fos.flush();
                        }
                        catch(FileNotFoundException e) {
                            throw new ApplicationRouterException(e);
                        }
                        catch(IOException e) {
                            throw new ApplicationRouterException(e);
                        }
                        finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                }
                                catch(IOException e) {
                                    // Do nothing.
                                }
                            }
                        }
                    }
                }
            }
        } catch (NamingException e) {
            // Lookup and remote call failures are wrapped, so callers see only
            // ApplicationRouterException.
            throw new ApplicationRouterException(e);
        } catch (RemoteException e) {
            throw new ApplicationRouterException(e);
        } finally {
            // The context is closed on every path, and close failures are ignored so they cannot
            // replace the exception already being thrown.
            try {
                if(ctx != null)
                    ctx.close();
            } catch (NamingException e) {
                // ignore
            }
        }
    }
    
    /**
     * Splits on the last '/' and uses '\\' only when no '/' exists. Example: "C:\\ar\\x.jar" gives
     * "C:\\ar". A separator at index 0, as in "/x.jar", returns null, the same as no separator at
     * all.
     */
    private static String getParent(String path) {
        int index = path.lastIndexOf('/');
        index = (index >= 0) ? index : path.lastIndexOf('\\');
        return (index > 0) ? path.substring(0, index) : null;
    }

    /**
     * Returns true only for an existing regular file whose whole content equals remoteContent. A
     * missing file, a directory or a read error gives false, which makes the caller rewrite the
     * file.
     */
    private static boolean compareRemoteAndLocal(byte[] remoteContent, File localFile) {
        boolean ret = false;

        if (!localFile.exists())
            return ret;
        if (!localFile.isFile())
            return ret;

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(localFile, "r");
            long len = raf.length();
            byte[] localContent = new byte[(int) len];
            raf.read(localContent);

            // Arrays.equals also compares lengths, so a truncated local copy counts as different.
            ret = Arrays.equals(localContent, remoteContent);
        } catch(FileNotFoundException e) {
            EngineLogger.logAppRouterException(e);
        } catch(IOException e) {
            EngineLogger.logAppRouterException(e);
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                }
                catch(IOException e) {
                    // Do nothing.
                }
            }
        }
        return ret;
    }
}
