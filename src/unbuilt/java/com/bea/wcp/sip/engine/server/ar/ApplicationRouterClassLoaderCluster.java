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

public class ApplicationRouterClassLoaderCluster extends ApplicationRouterClassLoaderSingle {

	// the AR jar file name including the path
	private String arJarFileName = null;

	// the adminserver URL(mapping the weblogic.management.server in Managed Server),
	// it should be t3: protocol
	private final static String adminServerURL = getAdminServerURL(); 
	
	// the WebLogic username for connecting admin server
	private final static String managementUserName = System.getProperty("weblogic.management.username");
	
	// the WebLogic password for connecting admin server
	private final static String managementPassword = System.getProperty("weblogic.management.password");
                                                  
	private final static String PROTOCOL_HTTP = "http:";
	private final static String PROTOCOL_T3 = "t3:";

	
	
	private static String getAdminServerURL()
	{
		String url = System.getProperty("weblogic.management.server");
		if(url.toLowerCase().startsWith(PROTOCOL_HTTP))
		{
			url = PROTOCOL_T3 + url.substring(PROTOCOL_HTTP.length());
		}
		return url;
	}
	   
    /**
     * Constructs a new URLClassLoader for the specified URLs
     * 
     * @param urls
     */
    public ApplicationRouterClassLoaderCluster(URL[] urls)
    {
        super(urls);
    }

    
    /**
     * Constructs a new URLClassLoader for the specified File path
     * 
     * @param arJarFileName
     */
    public ApplicationRouterClassLoaderCluster(String arJarFileName)
    {
        super(arJarFileName);
        this.arJarFileName = arJarFileName; 
    }

    

    /**
     * Fetches the AR jar and its lib jars from the admin server's AppRouterResource over JNDI. A
     * local file is rewritten only when its bytes differ from the remote copy. Bindings are not
     * replicated, and missing intermediate contexts are created.
     */
    public static void createLocalARFiles(String arJarFileName) throws ApplicationRouterException
    {
    	Context ctx = null;
    	try {
            Environment env = new Environment();            
            env.setReplicateBindings(false);
            env.setCreateIntermediateContexts(true);
            env.setProviderUrl(adminServerURL);
            // An empty user name or password is treated as unset, so no principal or credential is
            // sent.
            if (managementUserName != null && !"".equals(managementUserName))
            	env.setSecurityPrincipal(managementUserName);
            if (managementPassword != null && !"".equals(managementPassword))
            	env.setSecurityCredentials(managementPassword);
            ctx = env.getInitialContext();
			RemoteResource remote = (RemoteResource) ctx.lookup("weblogic/wcp/sip/resource/AppRouterResource");
			
			// check the base path of the AR is avaible and prepare it if necessary
			File arDir = new File(arJarFileName).getAbsoluteFile().getParentFile();
			if (!arDir.exists())
			{
				arDir.mkdirs();
			}
			else if (!arDir.isDirectory())
			{
				throw new ApplicationRouterException(arDir.getAbsolutePath() + " is not a directory!");
			}
			
			// compare the AR jar file with remote file, and would generate a new file if there is any thing changed 
			byte[] data = remote.getRemoteFileContent(arJarFileName);
			// Only the file name is taken from arJarFileName, so the jar always lands directly in
			// arDir.
			File arFile = new File(arDir, new File(arJarFileName).getName());
			// Unchanged files are left untouched. A missing or unreadable local file counts as
			// changed and is rewritten.
			if (!compareRemoteAndLocal(data, arFile))
			{
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(arFile);
					fos.write(data);
					fos.flush();
				}
				catch (FileNotFoundException e)
				{
					throw new ApplicationRouterException(e);
				}
				catch (IOException e)
				{
					throw new ApplicationRouterException(e);
				}finally {
					if(fos != null)
					{
						try {
							fos.close();
						} catch (IOException e) {
							// do nothing
						}
					}
				}
			}
            
            
            // check the lib path under the AR base path and prepare it if necessary
            File libDir = new File(arDir, "lib");
            if (!libDir.exists())
            {
            	libDir.mkdirs();
            }
			else if (!libDir.isDirectory())
			{
				throw new ApplicationRouterException(libDir.getAbsolutePath() + " is not a directory!");
			}
            
			// compare the additional jar files under lib path and the remote ones, and not equal ones 
			// are regenerated
            String[] libs = remote.getAdditionalJarNamesInLib(arJarFileName);
			// The remote lib path always uses forward slashes. For example, "ar/x.jar" gives
			// "ar/lib/", and "x.jar" or "/x.jar" gives "lib/".
			String remoteLibDir = (getParent(arJarFileName)==null)? "" : (getParent(arJarFileName) + "/");
			remoteLibDir = remoteLibDir + "lib/";
            // Each lib name is used both as the remote path suffix and as the local file name
            // under libDir.
            for(String lib : libs)
            {
            	String remoteLibFileName = remoteLibDir + lib;
            	data = remote.getRemoteFileContent(remoteLibFileName);
    			File libFile = new File(libDir, lib);
    			if (!compareRemoteAndLocal(data, libFile))
    			{
    				FileOutputStream fos = null;
    				try {
    					fos = new FileOutputStream(libFile);
    					fos.write(data);
    					fos.flush();
    				}
    				catch (FileNotFoundException e)
    				{
    					throw new ApplicationRouterException(e);
    				}
    				catch (IOException e)
    				{
    					throw new ApplicationRouterException(e);
    				}finally {
    					if(fos != null)
    					{
    						try {
    							fos.close();
    						} catch (IOException e) {
    							// do nothing
    						}
    					}
    				}
    			}
            }
            
    	} catch (NamingException e) {
			throw new ApplicationRouterException(e);
		} catch (RemoteException e) {
			throw new ApplicationRouterException(e);
		}
		finally{
			// Errors from closing are ignored so they cannot replace an exception already being
			// thrown.
			try{
				if(ctx!=null)
					ctx.close();
			}
			catch(NamingException e){}
		}
    }
    
    /**
     * A backslash is considered only when the path has no forward slash, so "a/b\\c.jar" gives
     * "a". A separator at index 0 yields null, not an empty string.
     */
    private static String getParent(String path)
	{
    	// consider the forward slash first, then the backslash
		int index = path.lastIndexOf('/');
		index = (index < 0)? path.lastIndexOf('\\') : index; 
    	return (index > 0)? path.substring(0, index) : null;
	}
	

	/*
	 * compare the remote file with the local one, return true if they are equal, otherwise false  
	 */
	private static boolean compareRemoteAndLocal(byte[] remoteContent, File localFile)
	{
		boolean ret = false;
		
		if(! localFile.exists())
		{
			return ret;
		}
		else if( ! localFile.isFile())
		{
			return ret;
		}
		else
		{
			// read the local file content
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(localFile, "r");
				long len = raf.length();
				// The length is cast to int, so this assumes a local file under 2 GB.
				byte[] localContent = new byte[(int)len];
				raf.read(localContent);
				ret = Arrays.equals(localContent, remoteContent);
				return ret;
			} catch (FileNotFoundException e) {
            	EngineLogger.logAppRouterException(e);
				return ret;
			} catch (IOException e) {
            	EngineLogger.logAppRouterException(e);
				return ret;
			}finally {
				if(raf != null)
				{
					try {
						raf.close();
					} catch (IOException e) {
						// do nothing
					}
				}
			}
		}
	}
}
