package com.bea.wcp.sip.engine.server.setup;

import com.bea.wcp.sip.i18n.SetupLogger;
import com.bea.wcp.sip.util.DeploymentUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.servlet.ServletContext;
import javax.servlet.sip.annotation.SipApplication;
import javax.servlet.sip.annotation.SipApplicationKey;
import javax.servlet.sip.annotation.SipListener;
import javax.servlet.sip.annotation.SipServlet;

import weblogic.application.ApplicationContextInternal;
import weblogic.application.io.Ear;
import weblogic.servlet.internal.WebAppModule;
import weblogic.servlet.internal.WebAppServletContext;
import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/**
 * This class is used to record and get the annotation resources of certain
 * WebAppServletContext
 */
public final class SipAnnotationData {
    // To generates the debug logs.
    private static final DebugCategory DEPLOYMENT = Debug.getCategory("wlss.Deployment");

    // Annotation parsing will be skipped if it is 'false'.
    private static final boolean PARSE_ANNOTATIONS = "true".equalsIgnoreCase(System.getProperty("wlss.parse.annotations", "true"));

    private static final String CLASS_EXT = ".class";
    
    // The path of "classes" of internal servlet modules.
    private static final String MODULE_PATH_CLASSES = "/WEB-INF/classes/";
    
    // The path of "classes" of internal servlet modules.
    private String internalPathClasses;
    
    // The path of "lib" of internal servlet modules.
    private static final String MODULE_PATH_LIB = "/WEB-INF/lib/";
    
    // The path of "lib" of internal servlet modules.
    private String internalPathlib;
    
    // The deploy name of the resources.
    private String deployName;
    
    // ServletContext of web module or application.
    private WebAppServletContext sc;

    // The application the web module is deployed in.
    private ApplicationContextInternal appCtx;

    // The class loader which the annotation parsing logic will search.
    private ClassLoader contextClassLoader;

    // The processed packages during annotation parsing.
    private final List<String> processedPackages = new ArrayList<String>();

    // The processed classes during annotation parsing.
    private final List<String> processedClasses = new ArrayList<String>();
    
    // The count of internal SipApplications of the resources.
    private int iInternalSipApplicationNumber = 0;
    
    // The count of internal SipServlets of the resources.
    private int iInternalSipServletNumber = 0;
    
    // Annotated javax.servlet.sip.annotation.SipApplication.
    private final List<AnnotationResourceHolder<Package>> annotatedSipApplications = new ArrayList<AnnotationResourceHolder<Package>>();
    
    // Annotated javax.servlet.sip.annotation.SipServlet.
    private final List<AnnotationResourceHolder<Class>> annotatedSipServlets = new ArrayList<AnnotationResourceHolder<Class>>();
    
    // Annotated javax.servlet.sip.annotation.SipListener.
    private final List<AnnotationResourceHolder<Class>> annotatedSipListeners = new ArrayList<AnnotationResourceHolder<Class>>();
    
    // Annotated javax.servlet.sip.annotation.SipApplicationKey.
    private final List<AnnotationResourceHolder<Method>> annotatedSipApplicationKeys = new ArrayList<AnnotationResourceHolder<Method>>();

    /**
     * Constructor.
     * 
     * @param module
     *            the web module of the resources; its contexts share its class path.
     * @param appCtx
     *            the application the module is deployed in.
     */
    public SipAnnotationData(WebAppModule module, ApplicationContextInternal appCtx) {
        // Check parameters.
        assert module != null : "WebAppModule is null!";

        // Initialize the fields.
        this.sc = (WebAppServletContext) module.getAllContexts().iterator().next();
        this.appCtx = appCtx;
        // Name and class loader are set here, before the early returns of parseAnnotations. Their
        // getters therefore work even when parsing is skipped, and the annotation lists stay empty.
        this.deployName = DeploymentUtil.getApplicationName(this.sc);
        this.contextClassLoader = this.sc.getServletClassLoader();
    }

    /**
     * Search and record the annotations of the module's and the application's classes.
     * 
     * @throws SipAnnotationParsingException
     *             While error occurred during annotation parsing.
     */
    public void parseAnnotations() throws SipAnnotationParsingException {
        // Annotation parsing logic will be skipped for internal application.
        if (this.sc.isInternalApp())
            return;
        
        // Annotation parsing logic will be skipped if PARSE_ANNOTATIONS is 'false'.
        if (PARSE_ANNOTATIONS == false) {
            // The skip is logged only when deployment debugging is on.
            if (DEPLOYMENT.isEnabled()) {
                Debug.say("Skipping annotation parsing logic as \"wlss.parse.annotations\" flag is set to false");
            }
            return;            
        }
        
        // Search and record each class with supported annotation.
        try {
            // Get the path of "classes" folder of internal servlet modules.
            URL url = this.sc.getResource(MODULE_PATH_CLASSES);
            
            // Check if resource path is valid.
            if (url != null && url.toString().startsWith("file:/")) {
                // Only file: URLs give a local folder. Otherwise the field stays null and
                // isInternalResource skips that check.
                this.internalPathClasses = new File(url.toURI().getPath()).getAbsolutePath();
            }

            // Get the path of "lib" folder of internal servlet modules.
            url = this.sc.getResource(MODULE_PATH_LIB);
            
            // Check if resource path is valid.
            if (url != null && url.toString().startsWith("file:/")) {
                this.internalPathlib = new File(url.toURI().getPath()).getAbsolutePath();
            }
            
            // Start annotation parsing logic.
            SetupLogger.logStartAnnotationParsing(this.deployName);
            annotationParsing();
            SetupLogger.logCompleteAnnotationParsing(this.deployName);
            
        } catch (Throwable e) {
            // Every Throwable, Errors included, is wrapped, so any parsing failure reaches the
            // caller as one exception type.
            throw new SipAnnotationParsingException(e);
        }
        
    }

    /**
     * Get the WebAppServletContext of the annotation data.
     * 
     * @return the WebAppServletContext of the annotation data.
     */
    public ServletContext getServletContext() {
        return sc;
    }
    
    /**
     * Get the class loader which the annotation parsing logic will search.
     * 
     * @return the class loader which the annotation parsing logic will search.
     */
    public ClassLoader getContextClassLoader() {
        return contextClassLoader;
    } 

    /**
     * Get all the annotated packages with javax.servlet.sip.annotation.SipApplication
     * 
     * @return a list of AnnotationResourceHolder instances.
     */
    public List<AnnotationResourceHolder<Package>> getAnnotatedSipApplications() {
        // The live list is returned, so changes made by callers and by clearData are visible
        // through it.
        return annotatedSipApplications;
    }

    /**
     * Get all the annotated classes with javax.servlet.sip.annotation.SipServlet
     * 
     * @return a list of AnnotationResourceHolder instances.
     */
    public List<AnnotationResourceHolder<Class>> getAnnotatedSipServlets() {
        return annotatedSipServlets;
    }

    /**
     * Get all the annotated classes with javax.servlet.sip.annotation.SipListener
     * 
     * @return a list of AnnotationResourceHolder instances.
     */
    public List<AnnotationResourceHolder<Class>> getAnnotatedSipListeners() {
        return annotatedSipListeners;
    }

    /**
     * Get all the annotated methods with
     * javax.servlet.sip.annotation.SipApplicationKey
     * 
     * @return a list of AnnotationResourceHolder instances.
     */
    public List<AnnotationResourceHolder<Method>> getAnnotatedSipApplicationKeys() {
        return annotatedSipApplicationKeys;
	}

    /**
     * Returns the count of internal SipApplication
     * @return the count of internal SipApplication.
     */
	public int getInternalSipApplicationNumber() {
		return iInternalSipApplicationNumber;
	}

    /**
     * Returns the count of internal SipServlet
     * @return the count of internal SipServlet.
     */
	public int getInternalSipServletNumber() {
		return iInternalSipServletNumber;
	}

    /**
     * Returns the deploy name of the resources.
     * @return the deploy name of the resources.
     */
	public String getDeployName() {
		return this.deployName;
	}

	/*
	 * Start annotation parsing logic for certain ServletContext.
	 */
    private void annotationParsing() throws IOException {
    	// Get all the classpath file folders used by the ServletContext.
        List<AnnotationResourceHolder<File>> fileHolders = getAnnotationPathes();
        
        // Search and record each class with supported annotation.
        for (AnnotationResourceHolder<File> fileHolder : fileHolders) {
            File file = fileHolder.getAnnotatedObj();
            boolean isInternalResource = fileHolder.isInternal();
            if (file.isDirectory()) {
                // A classpath folder is the package root, so the walk starts with no prefix.
                dirAnnotationParsing(file, null, isInternalResource);
            } else {
                String name = file.getName();
                if (isValidPackageFile(name)) {
                    jarAnnotationParsing(file, isInternalResource);
                }
            }
        }

        // The dedupe lists are only needed during a single pass and are emptied afterwards. The
        // recorded results are kept.
        processedPackages.clear();
        processedClasses.clear();

        // The dump is produced only when deployment debugging is on.
        if (DEPLOYMENT.isEnabled()) {
            dumpData();
        }
    }

    /*
     * Search for supported annotations from a directory.
     */
    private void dirAnnotationParsing(File dir, String prefix, boolean isInternalResource)
            throws IOException {
        if (dir == null) {
            return;
        }
        File[] subs = dir.listFiles();
        for (File sub : subs) {
            if (sub.isDirectory()) {
                // The prefix builds the package name from folder names. For example, folder "foo"
                // under prefix "com" gives "com.foo".
                dirAnnotationParsing(sub, getFullClassName(prefix, sub.getName()), isInternalResource);
            } else {
                String filename = sub.getName();
                // For example, "Bar.class" under prefix "com.foo" gives class name "com.foo.Bar";
                // at the root, with a null prefix, it is just "Bar".
                if (filename.endsWith(CLASS_EXT)) {
                    // get the full class name
                    String classname = getFullClassName(prefix,
                            filename.substring(0, filename.length()
                                    - CLASS_EXT.length()));
                    // get the Class object
                    Class classtmp = loadClassFromName(getContextClassLoader(),
                            classname);

                    // do the annotation parsing
                    classAnnotationParsing(classtmp, isInternalResource);
                } else if (isValidPackageFile(filename)) {
                    // Jars found inside a classpath folder are scanned too, with the folder's
                    // internal flag.
                    jarAnnotationParsing(sub, isInternalResource);
                }
            }
        }
    }

    /*
     * Search for supported annotations from a jar file.
     */
    private void jarAnnotationParsing(File jarfile, boolean isInternalResource) throws IOException {
        if (jarfile == null) {
            return;
        }
        // The jar is closed in finally, even when loading or parsing a class throws.
        JarFile jar = new JarFile(jarfile);
        try {
            Enumeration jarenu = jar.entries();
            while (jarenu.hasMoreElements()) {
                JarEntry entry = (JarEntry) jarenu.nextElement();
                String entryName = entry.getName();
                if (!entry.isDirectory()) {
                    if (entryName.endsWith(CLASS_EXT)) {
                        // get the full class name
                        String clsname = entryName.replaceAll("/", ".")
                                .substring(0, entryName.length() - CLASS_EXT.length());
                        // get the Class object
                        Class classtmp = loadClassFromName(getContextClassLoader(), clsname);
                        // do the annotation parsing
                        classAnnotationParsing(classtmp, isInternalResource);
                    }
                }
            }
        } finally {
            jar.close();
        }
    }

    /*
     * Check if a package contains annotations.
     */
    private void packageAnnotationParsing(Package pkg, boolean isInternalResource) {
        if (pkg == null) {
            return;
        }
        String pkgName = pkg.getName();

        // check whether this package has been checked
        if (processedPackages.contains(pkgName)) {
            return;
        }

        // Record the package.
        processedPackages.add(pkgName);

        // Check @javax.servlet.sip.annotation.SipApplication
        if (pkg.isAnnotationPresent(SipApplication.class)) {
            // Only internal packages raise the count that containsSipAnnotation reads.
            annotatedSipApplications.add(new AnnotationResourceHolder<Package>(pkg, isInternalResource));
            if (isInternalResource)
            	iInternalSipApplicationNumber++;
        }
    }

    /*
     * Check if a class contains annotations.
     */
    private void classAnnotationParsing(Class clz, boolean isInternalResource) {
        if (clz == null) {
            return;
        }
        String clzName = clz.getName();

        // check whether this class has been checked
        if (processedClasses.contains(clzName)) {
            return;
        }
        processedClasses.add(clzName);

        // check the parent package (if existing)
        Package pkg = clz.getPackage();
        // The package is checked first, so a SipApplication on it is recorded even if the class
        // itself carries no annotation.
        packageAnnotationParsing(pkg, isInternalResource);

        // Check @javax.servlet.sip.annotation.SipServlet
        if (clz.isAnnotationPresent(SipServlet.class)) {
        	annotatedSipServlets.add(new AnnotationResourceHolder<Class>(clz, isInternalResource));
            if (isInternalResource)
            	iInternalSipServletNumber++;
        }

        // Check @javax.servlet.sip.annotation.SipListener
        if (clz.isAnnotationPresent(SipListener.class)) {
        	// Listeners are recorded but never counted, so they do not affect
        	// containsSipAnnotation.
        	annotatedSipListeners.add(new AnnotationResourceHolder<Class>(clz, isInternalResource));
        }

        // check methods
        try {
            // Reflecting on methods can throw NoClassDefFoundError when a signature type cannot be
            // loaded. The rest of that class's methods are then skipped. Annotations already
            // recorded for the class and its package are kept.
            Method[] methods = clz.getMethods();
            for (Method m : methods) {
                methodAnnotationParsing(m, isInternalResource);
            }

            // getMethods() returns public methods including inherited ones, and
            // getDeclaredMethods() adds this class's non-public ones. Public methods declared here
            // appear in both arrays, so methodAnnotationParsing must skip duplicates.
            methods = clz.getDeclaredMethods();
            for (Method m : methods) {
                methodAnnotationParsing(m, isInternalResource);
            }
        } catch (NoClassDefFoundError e) {
            // do nothing
        }
    }

    /*
     * Check if a method contains annotations.
     */
    private void methodAnnotationParsing(Method method, boolean isInternalResource) {
        if (method == null) {
            return;
        }

        // Check @javax.servlet.sip.annotation.SipApplicationKey
        if (method.isAnnotationPresent(SipApplicationKey.class)
        		&& !isContainMethodInSipApplicationKeys(method)) {
            annotatedSipApplicationKeys.add(
            		new AnnotationResourceHolder<Method>(method, isInternalResource));
        }
    }

    /*
     * Check if <code>method</code> is already contained in
     * annotatedSipApplicationKeys
     */
    private boolean isContainMethodInSipApplicationKeys(Method method) {
    	for(AnnotationResourceHolder<Method> arh : annotatedSipApplicationKeys) {
    		Method m = arh.getAnnotatedObj();
    		if(m.equals(method)) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /*
     * Return a name string with prefix.
     */
    private static String getFullClassName(String prefix, String name) {
        // A null or empty prefix means the root level, so no leading '.' is added.
        return (prefix == null || prefix.length() == 0) ? name : (prefix + '.'
                + name);
    }

    /**
     * Load a Class with name.
     * 
     * @param loader
     *            the class loader to load the class
     * @param classname
     *            the name of class.
     * @return a Class object.
     */
    public static Class loadClassFromName(ClassLoader loader, String classname) {
        try {
        	
            // Only the three errors caught below turn into a null result. Any other error, such as
            // another LinkageError, propagates; inside the constructor it becomes a
            // SipAnnotationParsingException.
            return loader.loadClass(classname);
        } catch (ClassNotFoundException e) {
            if (DEPLOYMENT.isEnabled()) {
                Debug.say("Class loading error(" + e.getClass().getName() + "): " + classname + " - " + e.getMessage());
            }
        } catch (NoClassDefFoundError e) {
            if (DEPLOYMENT.isEnabled()) {
                Debug.say("Class loading error(" + e.getClass().getName() + "): " + classname + " - " + e.getMessage());
            }
        } catch (IllegalAccessError e) {
            if (DEPLOYMENT.isEnabled()) {
                Debug.say("Class loading error(" + e.getClass().getName() + "): " + classname + " - " + e.getMessage());
            }
        }

        return null;
    }
    
    /**
     * Check if there is any SIP annotation.
     * 
     * @return true if found any SIP annotation.
     */
    public boolean containsSipAnnotation() {
        // Only internal applications and servlets count. A module whose annotations all come from
        // the surrounding application's classpath, or that has only listeners or keys, reports
        // false.
        return (iInternalSipApplicationNumber > 0 || iInternalSipServletNumber > 0);
    }
    
    /**
     * Clear recorded annotation data.
     */
    public void clearData() {
        // The internal counters are not reset here, so containsSipAnnotation and the count getters
        // keep their parse-time values after clearing.
        annotatedSipApplications.clear();
        annotatedSipServlets.clear();
        annotatedSipListeners.clear();
        annotatedSipApplicationKeys.clear();
    }
    
    /*
     * Dump the annotation parsing results.
     */
    private void dumpData() {
        Debug.say("--------------- annotation data of \"" + DeploymentUtil.getApplicationName(this.sc) + "\" ---------------");
        Debug.say("annotatedSipApplications.size() = " + annotatedSipApplications.size());
        for (AnnotationResourceHolder<Package> pkgHolder : annotatedSipApplications) {
            Debug.say("    - " + pkgHolder.getAnnotatedObj().getName() + ":Internal=" + pkgHolder.isInternal());
        }
        Debug.say("annotatedSipServlets.size() = " + annotatedSipServlets.size());
        for (AnnotationResourceHolder<Class> clzHolder : annotatedSipServlets) {
            Debug.say("    - " + clzHolder.getAnnotatedObj().getName() + ":Internal=" + clzHolder.isInternal());
        }
        Debug.say("annotatedListeners.size() = " + annotatedSipListeners.size());
        for (AnnotationResourceHolder<Class> clzHolder : annotatedSipListeners) {
            Debug.say("    - " + clzHolder.getAnnotatedObj().getName() + ":Internal=" + clzHolder.isInternal());
        }
        Debug.say("annotatedSipApplicationKeys.size() = " + annotatedSipApplicationKeys.size());
        for (AnnotationResourceHolder<Method> methodHolder : annotatedSipApplicationKeys) {
            Debug.say("    - " + methodHolder.getAnnotatedObj().getName() + ":Internal=" + methodHolder.isInternal());
        }
        Debug.say("--------------- annotation data end ---------------");
    }
    
    /*
     * Get all the classpath file folders used by the ServletContext.
     */
    private List<AnnotationResourceHolder<File>> getAnnotationPathes() throws IOException {
        List<AnnotationResourceHolder<File>> fileHolders = new ArrayList<AnnotationResourceHolder<File>>();
 
        // Add path(s) from servlet module.
        addClassPath(fileHolders, sc.getClasspath());
        
    	// Add path(s) from surrounding application.
        Ear ear = appCtx.getEar();
        if (ear != null) {
            // Module classpath entries are added before the application's, so on overlap the
            // module entry wins, including its internal flag.
            addClassPath(fileHolders, ear.getClassFinder().getClassPath());
        }

        return fileHolders;
    }
    
    /*
     * Add the classpath to fileHolders.
     */
    private void addClassPath(List<AnnotationResourceHolder<File>> fileHolders, String classpath) {
    	if (fileHolders == null || classpath == null) {
    		return;
    	}
    	
        // Entries are split on the platform path separator; blank entries, for example from
        // "a::b", are skipped.
        String[] pathes = classpath.split(File.pathSeparator);
        for (String path : pathes) {
            if (DeploymentUtil.hasText(path)) {
                File file = new File(path);
                if (isFileValid(fileHolders, file)) {
                    AnnotationResourceHolder<File> fileHolder = 
                    	new AnnotationResourceHolder<File>(file, isInternalResource(path));                            
                    fileHolders.add(fileHolder);
                }
            }
        }
    }

    /*
     * Check whether file is valid and not duplicated in <code>fileHolders</code>.
     */
    private boolean isFileValid(List<AnnotationResourceHolder<File>> fileHolders, File file) {
        if (fileHolders == null || file == null) 
            return false;
        
    	// Classpath entries that do not exist on disk are left out.
    	if (!file.exists())
            return false;
        
        for (AnnotationResourceHolder<File> fileHolder : fileHolders) {
            // Paths are compared case-insensitively. A later entry whose path lies inside an
            // already listed path is dropped, since the directory walk reaches it anyway. Because
            // of this, the order entries are added decides which one is kept.
            String path1 = fileHolder.getAnnotatedObj().getAbsolutePath().toLowerCase();
            String path2 = file.getAbsolutePath().toLowerCase();
            if (path2.equals(path1) || path2.startsWith(path1 + File.separator))
            	return false;
        }
	        
        return true;
    }

    /*
     * Check if <code>path</code> is an internal resource.
     */
    private boolean isInternalResource(String path) {
    	// Check internal servlet module resources with prefix path.
        if (DeploymentUtil.hasText(this.internalPathClasses) 
        		&& path.startsWith(this.internalPathClasses)) {
            return true;
        }
        
        if (DeploymentUtil.hasText(this.internalPathlib) 
        		&& path.startsWith(this.internalPathlib)) {
            return true;
        }
        
		return false;
	}
	
    /*
     * Return true if <name> contains supported jar extension name.
     */
    private boolean isValidPackageFile(String name) {
        if (name == null)
            return false;
        
        // Only names ending in lowercase ".jar" are scanned; the check is case-sensitive.
        if (name.endsWith(".jar"))
        	return true;
            
        return false;
    }
}
