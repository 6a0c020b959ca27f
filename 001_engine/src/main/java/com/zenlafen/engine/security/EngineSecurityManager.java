/*
 * Enforces a sandbox on code loaded by application class loaders, as a replacement
 * SecurityManager. Each permission check builds a SafetyCheck from the call stack, which walks the
 * frames until it reaches the manager or the engine's main class. It finds the first frame whose
 * class came from an ApplicationClassLoader, directly or through its parent, and records which
 * library classes appear on the stack. When that frame is not whitelisted, checkPermission applies
 * per-permission-type rules keyed on those stack flags. Denied requests are logged and passed to
 * the default SecurityManager check, except for apps in the safe-apps set, which are only logged.
 */
package com.zenlafen.engine.security;

import com.zenlafen.core.common.application.ApplicationClassLoader;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.engine.loader.impl.LoaderService;
import com.zenlafen.engine.main.Main;
import com.zenlafen.service.datastore.api.ConnectorConfiguration;

import java.io.FilePermission;
import java.lang.reflect.ReflectPermission;
import java.net.NetPermission;
import java.net.SocketPermission;
import java.net.URLPermission;
import java.security.Permission;
import java.security.SecurityPermission;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.PropertyPermission;
import java.util.Set;
import java.util.logging.LoggingPermission;

public class EngineSecurityManager extends SecurityManager {

    private static final String CLASS_NAME = EngineSecurityManager.class.getName();

    /**
     * Set once in the constructor; when true, socket checks accept any port except the two always
     * refused.
     */
    private boolean localInstall = false;
    /**
     * Keys have the form domain + "." + application context, matched against the application
     * owning the first app frame on the stack.
     */
    private Set<String> safeApps = null;
    private String tempFileDir = null;

    public EngineSecurityManager(boolean localInstall, Set<String> safeApps, String tempFileDir) {
        this.localInstall = localInstall;
        this.safeApps = safeApps;
        // Only one trailing separator is removed, so "/tmp/work/" becomes "/tmp/work" and
        // isInTempFileDir can test the character right after this prefix as a path boundary.
        if (tempFileDir.endsWith("/") || tempFileDir.endsWith("\\")) {
            tempFileDir = tempFileDir.substring(0, tempFileDir.length() - 1);
        }
        this.tempFileDir = tempFileDir;

        new SafetyCheck(getClassContext());
    }

    /**
     * Leaving this empty means no package is ever refused for access by this manager.
     */
    @Override
    public void checkPackageAccess(String pkg) {
        // Do nothing
    }

    /**
     * Package definitions from app code are only logged with forceWarn, never refused.
     */
    @Override
    public void checkPackageDefinition(String pkg) {
        String description = CLASS_NAME + " : checkPackageDefinition (" + pkg + ")";
        SafetyCheck sc = new SafetyCheck(getClassContext());
        if (!sc.safe) LOGGER.forceWarn(CLASS_NAME, description);
    }

    @Override
    public void checkPermission(Permission perm) {
        // Skip the full check when called through java.lang.Class from this security manager
        Class[] classContext = getClassContext();
        // Skips checks raised by java.lang.Class methods when they are called from this class or
        // its nested SafetyCheck, whose name also starts with CLASS_NAME. SafetyCheck calls
        // getName and getClassLoader on every stack frame, so without this early return those
        // calls could re-enter checkPermission.
        if (classContext[1].getName().equals("java.lang.Class") &&
                classContext[2].getName().startsWith(CLASS_NAME)) {
            return;
        }

        // Built before the stack scan so every log message below shows the permission class, name
        // and actions.
        String description = "checkPermission ([" + perm.getClass().getName() + " " + perm.getName() + " " + perm.getActions() + "])";
        // A fresh SafetyCheck is built per call; nothing about the stack is cached between checks.
        SafetyCheck sc = new SafetyCheck(getClassContext());
        if (!sc.safe) {
            boolean safeApp = false;
            String appName = null;
            if (sc.acl != null) {
                // For example, domain "shop" and context "main" give "shop.main", which is looked
                // up in safeApps and also named in the log when access is let through.
                appName = sc.acl.getApplication().getDomain() + "." + sc.acl.getApplication().getApplicationContext();
                safeApp = safeApps.contains(appName);
            }

            boolean permitted = false;

            if (perm instanceof SocketPermission) {
                try {
                    // Allow any port on a local install, otherwise only no port, 80, 443 and 465
                    SocketPermission sPerm = (SocketPermission) perm;
                    // Permission.toString gives ("class" "name" "actions"); removing the class
                    // name, brackets and quotes leaves for example " example.org:443
                    // connect,resolve", which is trimmed before parsing.
                    String permString = sPerm.toString().replace(sPerm.getClass().getName(), "").replace("(", "").replace(")", "").replace("\"", "");

                    ConnectorConfiguration.ServiceAddress sa = getServiceAddressFromString(permString.trim());
                    if (LOGGER.isInfo())
                        LOGGER.info(CLASS_NAME, "Got port " + sa.getPort() + " from " + permString.trim());

                    // Ports 9300 and 9200 are always refused
                    if (sa.getPort() != 9300 && sa.getPort() != 9200) {
                        // A port of -1 means no numeric port could be read from the permission
                        // name.
                        if (localInstall || sa.getPort() == -1 || sa.getPort() == 80 || sa.getPort() == 443 || sa.getPort() == 465) {
                            permitted = true;
                        }
                    }
                } catch (Throwable t) {
                    LOGGER.logStackTrace(t);
                    LOGGER.error(CLASS_NAME, "Net access check failed for " + perm.toString());
                }
            } else if (perm instanceof FilePermission) {
                FilePermission fp = (FilePermission) perm;
                String fileToCheck = fp.getName();
                // Temp directory access is allowed for every action, not only reads.
                if (isInTempFileDir(fileToCheck)) {
                    permitted = true;
                } else if ("read".equals(fp.getActions())) {
                    // Special permissions needed by our classes
                    if (sc.appClassLoaderOnStack || sc.httpURLConnectionOnStack || sc.httpKeepAliveCacheOnStack) {
                        permitted = true;
                    } else if (sc.acl != null) {
                        String applicationPath = sc.acl.getApplication().getApplicationPath();

                        // Windows paths can look like \C:\..., so drop the leading backslash
                        if (fileToCheck.charAt(0) == '\\' && fileToCheck.charAt(2) == ':' && fileToCheck.charAt(3) == '\\') {
                            fileToCheck = fileToCheck.substring(1);
                        }

                        // Only allow reads inside the application path or the module, libs and packages directories
                        if (!fileToCheck.contains("..") && (fileToCheck.startsWith(applicationPath) ||
                                fileToCheck.startsWith(LoaderService.MODULE.getAbsolutePath()) ||
                                fileToCheck.startsWith(LoaderService.LIBS.getAbsolutePath()) ||
                                fileToCheck.startsWith(LoaderService.PACKAGES.getAbsolutePath()))) {
                            permitted = true;
                        }
                    }
                }
            } else if (perm instanceof PropertyPermission) {
                // Reads are allowed; writes only from HTTP or mail code
                if (!perm.getActions().contains("write") && !perm.getName().contains("write")) {
                    permitted = true;
                } else if (sc.httpURLConnectionOnStack || sc.classOnStack("javax.mail.Transport") || sc.classOnStack("javax.mail.Session")) {
                    permitted = true;
                }
            } else if (perm instanceof ReflectPermission) {
                // Only suppressAccessChecks is granted, and only when the script runtime is on the
                // stack, or the script engine together with a frame flagged by ffJsApiOnStack.
                if ("suppressAccessChecks".equals(perm.getName()) && (sc.classOnStack("org.mozilla.javascript.ScriptRuntime") ||
                        (sc.ffJsApiOnStack && sc.classOnStack("org.ringojs.engine.RhinoEngine")))) {
                    permitted = true;
                }
            } else if (perm instanceof RuntimePermission) {
                // Script loaders and workers may inspect protection domains and create or get
                // class loaders; the branches are tried in order and the first match grants.
                if ((sc.scriptWorkerOnStack || sc.scriptingInitializerOnStack || sc.scriptClassLoaderOnStack || sc.scriptJavaLoaderOnStack) &&
                        ("getProtectionDomain".equals(perm.getName()) || "createClassLoader".equals(perm.getName()) || "getClassLoader".equals(perm.getName()))) {
                    permitted = true;
                } else if (sc.httpURLConnectionOnStack) {
                    // Any RuntimePermission is granted when an HTTP connection class is on the
                    // scanned stack.
                    permitted = true;
                } else if (("modifyThreadGroup".equals(perm.getName()) || "modifyThread".equals(perm.getName())) && sc.httpKeepAliveCacheOnStack) {
                    permitted = true;
                } else if ("setFactory".equals(perm.getName()) && sc.httpURLConnectionOnStack) {
                    permitted = true;
                } else if (sc.scriptingInitializerOnStack && "shutdownHooks".equals(perm.getName())) {
                    permitted = true;
                } else if ((sc.jsonMapperOnStack || sc.scriptingInitializerOnStack) && "accessDeclaredMembers".equals(perm.getName())) {
                    permitted = true;
                } else if (sc.appClassLoaderOnStack && "createClassLoader".equals(perm.getName())) {
                    permitted = true;
                } else if (sc.scriptingInitializerOnStack && "setContextClassLoader".equals(perm.getName())) {
                    permitted = true;
                } else if ("getenv.*".equals(perm.getName()) && sc.classOnStack("org.ringojs.engine.Require")) {
                    permitted = true;
                } else if (("writeFileDescriptor".equals(perm.getName()) || "readFileDescriptor".equals(perm.getName())) && (sc.httpURLConnectionOnStack || sc.classOnStack("javax.mail") || sc.jdbcOnStack)) {
                    permitted = true;
                }

            } else if (perm instanceof NetPermission) {
                if ("specifyStreamHandler".equals(perm.getName()) && (sc.scriptClassLoaderOnStack || sc.scriptJavaLoaderOnStack || sc.scriptWorkerOnStack)) {
                    permitted = true;
                } else if (sc.httpURLConnectionOnStack && ("getCookieHandler".equals(perm.getName()) || "setCookieHandler".equals(perm.getName()) ||
                            "getResponseCache".equals(perm.getName()))) {
                    permitted = true;
                } else if ("getProxySelector".equals(perm.getName())) {
                    permitted = true;
                }
            } else if (perm instanceof LoggingPermission) {
                if (sc.scriptingInitializerOnStack && "control".equals(perm.getName())) {
                    permitted = true;
                }
            } else if (perm instanceof SecurityPermission) {
                if (sc.ffJsApiOnStack || sc.httpURLConnectionOnStack) {
                    permitted = true;
                }
            } else if (perm instanceof URLPermission) {
                // Every URLPermission is granted without looking at the stack.
                permitted = true;
            }

            if (!permitted) {
                // For a safe app the method returns without calling super, so the access goes
                // through and only a warning is logged.
                if (safeApp) {
                    LOGGER.warn(CLASS_NAME, "Security manager: Access ALLOWED for 'safe' app [" + appName + "] for permission : " + description);
                } else {
                    // File, socket and property denials are logged as warnings; every other type
                    // is logged as an error with a stack trace of this point.
                    if ( (perm instanceof FilePermission) || (perm instanceof SocketPermission) ) {
                        LOGGER.warn(CLASS_NAME, "Security manager: Access denied for : " + description);
                    } else {
                        if (perm instanceof PropertyPermission) {
                            LOGGER.warn(CLASS_NAME, "Security manager: Access denied for : " + description);
                        } else {
                            LOGGER.error(CLASS_NAME, "Security manager: Access denied for : " + description);
                            LOGGER.logStackTrace(new Exception());
                        }
                    }

                    // Hands the final decision to the default SecurityManager check, which
                    // consults the access-control policy and throws SecurityException if that
                    // policy refuses.
                    super.checkPermission(perm);
                }
            }
        }
    }

    /**
     * Accepts a path only if it starts with tempFileDir, the next character is a separator or the
     * path ends there, and no separator-delimited segment is "..". With tempFileDir "/tmp/work",
     * "/tmp/work/a.txt" passes, "/tmp/workshop" fails at the boundary test, and "/tmp/work/../etc"
     * fails the segment test.
     */
    private boolean isInTempFileDir(String fileToCheck) {
        if (!fileToCheck.startsWith(tempFileDir)) return false;
        if (!tempFileDir.isEmpty() && fileToCheck.length() > tempFileDir.length()) {
            char next = fileToCheck.charAt(tempFileDir.length());
            if (next != '/' && next != '\\') return false;
        }
        for (String segment : fileToCheck.split("[/\\\\]")) {
            if ("..".equals(segment)) return false;
        }
        return true;
    }

    /**
     * Only the port is filled in on the returned address; the host part is not stored.
     */
    private static ConnectorConfiguration.ServiceAddress getServiceAddressFromString(String permString) {
        if (LOGGER.isInfo()) LOGGER.info(CLASS_NAME, "Getting host and port from " + permString);

        // Get the string up to the first space
        String[] split = permString.split("\\s+");
        // Splitting on ":" and taking the last piece gives 443 for "example.org:443". A name with
        // no colon, such as "example.org", gives a single piece and port -1.
        String[] hostAndPort = split[0].split(":");

        int len = hostAndPort.length;

        ConnectorConfiguration.ServiceAddress sa = new ConnectorConfiguration.ServiceAddress();
        if (len > 1) {
            sa.setPort(-1);
            try {
                // Port is preset to -1 so a tail that is not a plain number, which makes parseInt
                // throw, leaves -1.
                sa.setPort(Integer.parseInt(hostAndPort[len - 1]));
            } catch (NumberFormatException nfe) {}
        } else {
            sa.setPort(-1);
        }

        return sa;
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
        // The context argument is ignored; the decision depends only on the current thread's
        // stack.
        checkPermission(perm);
    }

    /**
     * Inspects one class context and exposes its findings as public fields that checkPermission
     * reads directly.
     */
    private static class SafetyCheck {
        public static final Class ENGINE_SECURITY_MANAGER_CLASS = EngineSecurityManager.class;
        public static final Class SAFETY_CHECK_CLASS = SafetyCheck.class;
        public static final Class ENGINE_MAIN_CLASS = Main.class;
        public static final Class APPLICATION_CLASS_LOADER_CLASS = ApplicationClassLoader.class;

        /**
         * True when no app-loaded frame was found, or when the first one is whitelisted, or when a
         * frame flagged by ffJsApiOnStack is seen.
         */
        public boolean safe;
        /**
         * Loader of the first app frame found; stays null when none was found, and checkPermission
         * then skips the app name and path rules.
         */
        public ApplicationClassLoader acl;
        public Class[] classContext;
        /**
         * Filled only when the stack is unsafe, and classOnStack reads it only then.
         */
        public Map<String, ClassLoader> classMap;

        public SafetyCheck(Class[] classContext) {
            this.classContext = classContext;
            this.classMap = new LinkedHashMap<String, ClassLoader>();
            this.safe = true;
            // Starts at index 2 to skip the class of the method that called getClassContext and
            // that method's caller.
            for(int i = 2; i < this.classContext.length; i++) {
                Class aClass = this.classContext[i];
                // Frames from the manager or the engine entry point mark where the scan stops.
                if (aClass == ENGINE_SECURITY_MANAGER_CLASS || aClass == SAFETY_CHECK_CLASS || aClass == ENGINE_MAIN_CLASS) {
                    // Stop at the security manager itself or the engine's main class
                    break;
                } else {
                    if (aClass == APPLICATION_CLASS_LOADER_CLASS) {
                        appClassLoaderOnStack = true;
                    }
                    String className = aClass.getName();
                    // Only the first app-loaded frame is looked at for ownership and the
                    // whitelist; later app frames still set the library flags below.
                    if (!appClassOnStack) {
                        ClassLoader classLoader = aClass.getClassLoader();
                        if (classLoader != null) {
                            if (classLoader instanceof ApplicationClassLoader) {
                                acl = (ApplicationClassLoader) classLoader;
                                appClassOnStack = true;
                            } else {
                                // Only the loader's direct parent is checked, one level up.
                                ClassLoader parent = classLoader.getParent();
                                if (parent != null && parent instanceof ApplicationClassLoader) {
                                    acl = (ApplicationClassLoader) parent;
                                    appClassOnStack = true;
                                }
                            }
                        }

                        if (appClassOnStack) {
                            this.safe = false;

                            // Check for safe classes even if there is app code on the stack
                            for(String whiteListed : whiteList) {
                                if (className.startsWith(whiteListed)) {
                                    this.safe = true;
                                    break;
                                }
                            }
                            // Breaking here leaves the library flags set only for frames up to
                            // this one.
                            if (this.safe) {
                                // A whitelisted class was found, stop checking the rest of the class context
                                break;
                            }
                        }
                    }

                    // These classes set up the global state of the Rhino JavaScript engine
                    if(aClass.getName().equals("org.ringojs.engine.RingoGlobal") ||
                            aClass.getName().equals("org.ringojs.engine.RhinoEngine")) {
                        this.scriptingInitializerOnStack = true;
                    } else if(aClass.getName().equals("org.ringojs.tools.launcher.RingoClassLoader") ||
                            aClass.getName().equals("org.ringojs.engine.JsModuleLoader") ||
                            aClass.getName().equals("org.ringojs.engine.Require")) {
                        this.scriptClassLoaderOnStack = true;
                    } else if (aClass.getName().equals("org.ringojs.engine.RingoWorker")) {
                        this.scriptWorkerOnStack = true;
                    } else if (aClass.getName().startsWith("sun.net.www.http.KeepAliveCache")) {
                        this.httpKeepAliveCacheOnStack = true;
                    } else if (aClass.getName().startsWith("com.zenlafen.noserver.pub.") ||
                                aClass.getName().startsWith("com.zenlafen.noserver.serverside.") ||
                                aClass.getName().contains("FF_NativeJSON") ||
                                aClass.getName().contains("org.mozilla.javascript.gen.ffef_CachingHttpClient_js") ||
                                aClass.getName().startsWith("org.mozilla.javascript.gen.ffef_ZenlaFen_js")) {
                        this.ffJsApiOnStack = true;
                    } else if (aClass.getName().startsWith("org.mozilla.javascript.gen.ringo_httpclient") ||
                                aClass.getName().equals("java.net.URL") ||
                                aClass.getName().startsWith("java.net.HttpsURLConnection") ||
                                aClass.getName().startsWith("sun.net.www.protocol.http.HttpURLConnection") ||
                                aClass.getName().startsWith("sun.net.www.protocol.https.HttpsURLConnection") ||
                                aClass.getName().startsWith("java.net.HttpURLConnection")) {
                        this.httpURLConnectionOnStack = true;
                    } else if(aClass.getName().startsWith("java.sql.")) {
                        this.jdbcOnStack = true;
                    } else if (aClass.getName().startsWith("org.mozilla.javascript.MemberBox")) {
                        this.scriptJavaLoaderOnStack = true;
                    }
                }
            }

            // Any such frame overrides the ownership result and makes the whole stack safe.
            if (ffJsApiOnStack) this.safe = true;

            if (!this.safe) {
                // Create a map of all the classes on the stack and their classloaders
                for (Class aClass : classContext) {
                    // Uses the whole class context, including the two frames the scan skipped. A
                    // class name seen twice keeps its first position in the map, but its later
                    // class loader replaces the earlier one.
                    classMap.put(aClass.getName(), aClass.getClassLoader());
                }
            }
        }

        /**
         * Java runs these field initializers before the constructor body, so the false defaults
         * are in place before the scan sets any flag.
         */
        public boolean appClassOnStack = false;
        public boolean appClassLoaderOnStack = false;
        public boolean scriptClassLoaderOnStack = false;
        public boolean scriptWorkerOnStack = false;
        public boolean jsonMapperOnStack = false;
        public boolean scriptingInitializerOnStack = false;
        public boolean scriptJavaLoaderOnStack = false;
        public boolean httpKeepAliveCacheOnStack = false;
        public boolean httpURLConnectionOnStack = false;
        public boolean ffJsApiOnStack = false;
        public boolean jdbcOnStack = false;

        /**
         * Prefix match over every class name on the stack, so "javax.mail" matches any class under
         * that package.
         */
        public boolean classOnStack(String className) {
            for (String stackClassName : classMap.keySet()) {
                if (stackClassName.startsWith(className)) return true;
            }
            return false;
        }
    }

    /**
     * Prefixes without a trailing dot also match longer names: "org.mozilla.javascript.Context"
     * covers ContextFactory as well, and "org.antlr" covers any package beginning with it.
     */
    private static String[] whiteList = new String[]{
            "com.zenlafen.",
            "com.braintreegateway.",
            "javax.mail",
            "org.hamcrest.",
            "com.mysql.",
            "org.simpleframework.xml.",
            "org.imgscalr.",
            "org.cryptonode.",
            "org.scribe.",
            "org.xmlpull.",
            "org.codehaus.jackson.",
            "com.eatthepath.pushy.",
            "io.netty.",
            "org.apache.",
            "org.bouncycastle",
            "org.antlr",
            "org.slf4j.",
            "it.sauronsoftware.cron4j.",
            "org.mozilla.javascript.Context",
            "org.mozilla.javascript.ContextFactory",
            "org.mozilla.javascript.Kit",
            "org.mozilla.javascript.NativeJavaPackage",
            "org.mozilla.javascript.optimizer.Codegen",
            "org.mozilla.javascript.WrapFactory",
            "org.ringojs.engine.JsModuleLoader",
            "org.ringojs.engine.Require",
            "org.ringojs.engine.RhinoEngine",
            "org.ringojs.engine.RingoConfiguration",
            "org.ringojs.engine.RingoContextFactory",
            "org.ringojs.engine.RingoGlobal",
            "org.ringojs.tools.launcher.RingoClassLoader"
    };
}
