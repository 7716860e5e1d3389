package it.ralnelio.cm.bw;

import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JavaScript FX bridge.
 *
 */
public final class FxJsBridge {

    /**
     * The Logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(FxJsBridge.class);
    
    /**
     * The main application shell.
     */
    private final Shell shell;
    
    /**
     * Is this application running standalone?
     */
    private final boolean standalone;
    
    /**
     * Create a JavaScript FX bridge.
     *
     * @param shell  the shell.
     * @param standalone is this application running standalone
     */
    FxJsBridge(final Shell shell, final boolean standalone) {
        // The shell becomes the owner for the dialogs that BrowserFunctions opens. The standalone
        // flag is returned to the page and gates the select methods.
        this.shell = shell;
        this.standalone = standalone;
    }
    
    /**
     * Logs the given message coming from the JavaScript.
     *
     * @param message the message
     */
    public void log(final String message) {
        // This logs at debug level, so messages are kept only when the "it.ralnelio.cm" logger is
        // at DEBUG, which LoggerConfigurator sets when loggable is true.
        logger.debug(message);
    }
    
    /**
     * Check if this application is running std alone or inside a browser.
     * @return true or false
     */
    public Object isStandalone() {
        logger.debug("JavaFX JavaScript bridge isStandalone called.");
        // The boolean is returned boxed as an Object.
        return standalone;
    }
    
    /**
     * Calls the right Java method for the given JavaScript.
     *
     * @param arg0 the first argument passed by the JavaScript.
     * @return the return value
     */
    public Object setTitle(Object arg0) {
        // The arguments are packed in call order. BrowserFunctions reads them by position, so the
        // order here must match what it expects.
        Object[] args = new Object[] { arg0 };
        
        logger.debug("JavaFX JavaScript bridge setTitle called with {} arguments.", args.length);
        // The guard skips the toString loop when debug is off. Null arguments are not logged, so
        // there can be fewer "Argument" lines than args.length.
        if (logger.isDebugEnabled()) {
            for (Object arg : args) {
                if (arg != null) {
                    logger.debug("Argument: {}", arg.toString());
                }
            }
        }
        return BrowserFunctions.setTitle(args);
    }
    
    /**
     * Calls the right Java method for the given JavaScript.
     *
     * @param arg0 the first argument passed by the JavaScript
     * @param arg1 the second argument passed by the JavaScript
     * @param arg2 the third argument passed by the JavaScript.
     * @param arg3 the fourth argument passed by the JavaScript
     * @param arg4 the fifth argument passed by the JavaScript
     * @return the return value
     */
    public Object printCard(Object arg0, Object arg1, Object arg2,
            Object arg3, Object arg4) {
        Object[] args = new Object[] { arg0, arg1, arg2, arg3, arg4 };
        
        logger.debug("JavaFX JavaScript bridge printCard called with {} arguments.", args.length);
        if (logger.isDebugEnabled()) {
            for (Object arg : args) {
                if (arg != null) {
                    logger.debug("Argument: {}", arg.toString());
                }
            }
        }
        return BrowserFunctions.printCard(args);
    }
    
    /**
     * Calls the right Java method for the given JavaScript.
     *
     * @param arg0 the first argument passed by the JavaScript
     * @param arg1 the second argument passed by the JavaScript
     * @param arg2 the third argument passed by the JavaScript.
     * @param arg3 the fourth argument passed by the JavaScript.
     * @param arg4 the fifth argument passed by the JavaScript.
     * @param arg5 the sixth argument passed by the JavaScript.
     * @param arg6 the seventh argument passed by the JavaScript.
     * @param arg7 the 8th argument passed by the JavaScript.
     * @param arg8 the 9th argument passed by the JavaScript.
     * @param arg9 the 10th argument passed by the JavaScript.
     * @param arg10 the 11th argument passed by the JavaScript.
     * @param arg11 the 12th argument passed by the JavaScript.
     * @param arg12 the 13th argument passed by the JavaScript.
     * @param arg13 the 14th argument passed by the JavaScript.
     * @param arg14 the 15th argument passed by the JavaScript.
     * @param arg15 the 16th argument passed by the JavaScript.
     * @param arg16 the 17th argument passed by the JavaScript.
     * @param arg17 the 18th argument passed by the JavaScript.
     * @param arg18 the 19th argument passed by the JavaScript.
     * @param arg19 the 20th argument passed by the JavaScript.
     * @param arg20 the 21st argument passed by the JavaScript.
     * @return the return value
     */
    public Object printRegistration(Object arg0, Object arg1, Object arg2,
            Object arg3, Object arg4, Object arg5, Object arg6, Object arg7,
            Object arg8, Object arg9, Object arg10, Object arg11, Object arg12,
            Object arg13, Object arg14, Object arg15, Object arg16, Object arg17,
            Object arg18, Object arg19, Object arg20) {
        // Indexes 7, 10, 11, 13 and 14 are parsed to Double, and index 12 to Boolean. These must
        // be non-null: null gives a NullPointerException, and text such as "abc" gives a
        // NumberFormatException. Indexes 15, 16 and 20 keep null as null. Boolean.parseBoolean
        // returns true only for "true" in any case, so "yes" becomes false. The array always has
        // 21 elements.
        Object[] args = new Object[] {
			arg0, arg1, arg2, arg3, arg4,
            arg5, arg6, Double.parseDouble(arg7.toString()),
            arg8, arg9, Double.parseDouble(arg10.toString()),
            Double.parseDouble(arg11.toString()), Boolean.parseBoolean(arg12.toString()),
            Double.parseDouble(arg13.toString()), Double.parseDouble(arg14.toString()),
            ((arg15 == null) ? null : Boolean.parseBoolean(arg15.toString())),
            ((arg16 == null) ? null : Boolean.parseBoolean(arg16.toString())),
            arg17, arg18, arg19, ((arg20 == null) ? null : Boolean.parseBoolean(arg20.toString()))
        };
        
        logger.debug("JavaFX JavaScript bridge printRegistration called with {} arguments.", args.length);
        if (logger.isDebugEnabled()) {
            for (Object arg : args) {
                if (arg != null) {
                    logger.debug("Argument: {}", arg.toString());
                }
            }
        }
        return BrowserFunctions.printRegistration(args);
    }
    
    /**
     * Calls the right Java method for the given JavaScript.
     *
     * @param arg0 the first argument passed by the JavaScript
     * @param arg1 the second argument passed by the JavaScript
     * @param arg2 the third argument passed by the JavaScript.
     * @param arg3 the fourth argument passed by the JavaScript.
     * @param arg4 the fifth argument passed by the JavaScript.
     * @param arg5 the sixth argument passed by the JavaScript.
     * @param arg6 the seventh argument passed by the JavaScript.
     * @param arg7 the 8th argument passed by the JavaScript.
     * @param arg8 the 9th argument passed by the JavaScript.
     * @return the return value
     */
    public Object printBoughtCredits(Object arg0, Object arg1, Object arg2,
            Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8) {
        // Indexes 5 and 6 must be non-null numeric text, e.g. "12.50" becomes 12.5. Indexes 7 and
        // 8 are optional booleans, and null stays null. The array has 9 elements.
        Object[] args = new Object[] {
			arg0, arg1, arg2, arg3, arg4,
            Double.parseDouble(arg5.toString()),
            Double.parseDouble(arg6.toString()),
            ((arg7 == null) ? null : Boolean.parseBoolean(arg7.toString())),
            ((arg8 == null) ? null : Boolean.parseBoolean(arg8.toString()))
        };

        logger.debug("JavaFX JavaScript bridge printBoughtCredits called with {} arguments.", args.length);
        if (logger.isDebugEnabled()) {
            for (Object arg : args) {
                if (arg != null) {
                    logger.debug("Argument: {}", arg.toString());
                }
            }
        }
        return BrowserFunctions.printBoughtCredits(args);
    }
    
    /**
     * Calls the right Java method for the given JavaScript.
     *
     * @param arg0 the first argument passed by the JavaScript
     * @param arg1 the second argument passed by the JavaScript
     * @param arg2 the third argument passed by the JavaScript.
     * @param arg3 the fourth argument passed by the JavaScript.
     * @param arg4 the fifth argument passed by the JavaScript.
     * @param arg5 the sixth argument passed by the JavaScript.
     * @param arg6 the seventh argument passed by the JavaScript.
     * @param arg7 the 8th argument passed by the JavaScript.
     * @param arg8 the 9th argument passed by the JavaScript.
     * @param arg9 the 10th argument passed by the JavaScript.
     * @param arg10 the 11th argument passed by the JavaScript.
     * @param arg11 the 12th argument passed by the JavaScript.
     * @param arg12 the 13th argument passed by the JavaScript.
     * @param arg13 the 14th argument passed by the JavaScript.
     * @param arg14 the 15th argument passed by the JavaScript.
     * @param arg15 the 16th argument passed by the JavaScript.
     * @param arg16 the 17th argument passed by the JavaScript.
     * @return the Object
     */
    public Object printAdditionWithTable(Object arg0, Object arg1, Object arg2,
            Object arg3, Object arg4, Object arg5, Object arg6,
            Object arg7, Object arg8, Object arg9, Object arg10,
            Object arg11, Object arg12, Object arg13, Object arg14,
            Object arg15, Object arg16) {
        // Indexes 6 and 8 are required doubles. Indexes 9 and 10 are optional doubles, and 15 and
        // 16 are optional booleans; null stays null in all four. The array has 17 elements.
        Object[] args = new Object[] {
			arg0, arg1, arg2, arg3, arg4,
            arg5, Double.parseDouble(arg6.toString()),
            arg7, Double.parseDouble(arg8.toString()),
            ((arg9 == null) ? null :
                    Double.parseDouble(arg9.toString())),
            ((arg10 == null) ? null :
                    Double.parseDouble(arg10.toString())),
            arg11, arg12, arg13, arg14,
            (arg15 == null) ? null :
                    Boolean.parseBoolean(arg15.toString()),
            (arg16 == null) ? null :
                    Boolean.parseBoolean(arg16.toString())
        };

        // The log text reads printAddition for both entry points, since printAddition routes
        // through this method.
        logger.debug("JavaFX JavaScript bridge printAddition called with {} arguments.", args.length);
        if (logger.isDebugEnabled()) {
            for (Object arg : args) {
                if (arg != null) {
                    logger.debug("Argument: {}", arg.toString());
                }
            }
        }
        // Both printAddition and this method end up in BrowserFunctions.printAddition with a
        // 17-element array.
        return BrowserFunctions.printAddition(args);
    }

    /**
     * Calls the right Java method for the given JavaScript.
     *
     * @param arg0 the first argument passed by the JavaScript
     * @param arg1 the second argument passed by the JavaScript
     * @param arg2 the third argument passed by the JavaScript.
     * @param arg3 the fourth argument passed by the JavaScript.
     * @param arg4 the fifth argument passed by the JavaScript.
     * @param arg5 the sixth argument passed by the JavaScript.
     * @param arg6 the seventh argument passed by the JavaScript.
     * @param arg7 the 8th argument passed by the JavaScript.
     * @param arg8 the 9th argument passed by the JavaScript.
     * @param arg9 the 10th argument passed by the JavaScript.
     * @param arg10 the 11th argument passed by the JavaScript.
     * @param arg11 the 12th argument passed by the JavaScript.
     * @param arg12 the 13th argument passed by the JavaScript.
     * @param arg13 the 14th argument passed by the JavaScript.
     * @param arg14 the 15th argument passed by the JavaScript.
     * @return the Object
     */
    public Object printAddition(Object arg0, Object arg1, Object arg2,
            Object arg3, Object arg4, Object arg5, Object arg6,
            Object arg7, Object arg8, Object arg9, Object arg10,
            Object arg11, Object arg12, Object arg13,
            Object arg14) {
        // The two table slots, indexes 9 and 10, are filled with null, so this method's arg9 to
        // arg14 land at indexes 11 to 16. For example, arg9 here becomes index 11.
        return printAdditionWithTable(arg0, arg1, arg2, arg3, arg4, arg5,
                arg6, arg7, arg8, null, null, arg9, arg10, arg11, arg12, arg13, arg14);
    }
    
    /**
     * Calls the right Java method for the given JavaScript.
     *
     * @param arg0 the first argument passed by the JavaScript
     * @param arg1 the second argument passed by the JavaScript
     * @param arg2 the third argument passed by the JavaScript.
     * @param arg3 the fourth argument passed by the JavaScript.
     * @param arg4 the fifth argument passed by the JavaScript.
     * @param arg5 the sixth argument passed by the JavaScript.
     * @param arg6 the seventh argument passed by the JavaScript.
     * @return the Object
     */
    public Object printTicket(Object arg0, Object arg1, Object arg2,
            Object arg3, Object arg4, Object arg5, Object arg6) {
        Object[] args = new Object[] { arg0, arg1, arg2, arg3, arg4, arg5, arg6 };
        
        logger.debug("JavaFX JavaScript bridge printTicket called with {} arguments.", args.length);
        if (logger.isDebugEnabled()) {
            for (Object arg : args) {
                if (arg != null) {
                    logger.debug("Argument: {}", arg.toString());
                }
            }
        }
        return BrowserFunctions.printTicket(args);
    }
    
    /**
     * Calls the right Java method for the given JavaScript.
     *
     * @param arg0 the first argument passed by the JavaScript
     * @return the Object
     */
    public Object snapshot(Object arg0) {
        Object[] args = new Object[] { arg0 };
        
        logger.debug("JavaFX JavaScript bridge snapshot called with {} arguments.", args.length);
        if (logger.isDebugEnabled()) {
            for (Object arg : args) {
                if (arg != null) {
                    logger.debug("Argument: {}", arg.toString());
                }
            }
        }
        // snapshot passes the shell along with the single argument.
        return BrowserFunctions.snapshot(shell, args);
    }
    
    /**
     * Calls the right Java method for the given JavaScript.
     *
     * @param arg0 the first argument passed by the JavaScript
     * @param arg1 the second argument passed by the JavaScript
     * @return the Object
     */
    public Object excelSelect(Object arg0, Object arg1) {
        Object[] args = new Object[] { arg0, arg1 };
        
        logger.debug("JavaFX JavaScript bridge excelSelect called with {} arguments.", args.length);
        if (logger.isDebugEnabled()) {
            for (Object arg : args) {
                if (arg != null) {
                    logger.debug("Argument: {}", arg.toString());
                }
            }
        }
        // In standalone mode this returns null without calling workbookSelect, so the page must
        // accept null. The arguments are still logged first.
        if (standalone) {
        	return null;
        }
        // The boolean is the only difference from csvSelect: false here, true there.
        return BrowserFunctions.workbookSelect(shell, false, args);
    }
    
    /**
     * Calls the right Java method for the given JavaScript.
     *
     * @param arg0 the first argument passed by the JavaScript
     * @param arg1 the second argument passed by the JavaScript
     * @return the Object
     */
    public Object csvSelect(Object arg0, Object arg1) {
        Object[] args = new Object[] { arg0, arg1 };
        
        // The log text matches excelSelect's; only the flag passed to workbookSelect differs.
        logger.debug("JavaFX JavaScript bridge excelSelect called with {} arguments.", args.length);
        if (logger.isDebugEnabled()) {
            for (Object arg : args) {
                if (arg != null) {
                    logger.debug("Argument: {}", arg.toString());
                }
            }
        }
        if (standalone) {
        	return null;
        }
        // Like excelSelect, this returns null in standalone mode before the call is reached.
        return BrowserFunctions.workbookSelect(shell, true, args);
    }
    
    /**
     * Calls the right Java method for the given JavaScript.
     *
     * @param arg0 the first argument passed by the JavaScript
     * @param arg1 the second argument passed by the JavaScript
     * @param arg2 the third argument passed by the JavaScript.
     * @return the Object
     */
    public Object excelUpload(Object arg0, Object arg1, Object arg2) {
        Object[] args = new Object[] { arg0, arg1, arg2 };
        
        logger.debug("JavaFX JavaScript bridge excelUpload called with {} arguments.", args.length);
        if (logger.isDebugEnabled()) {
            for (Object arg : args) {
                if (arg != null) {
                    logger.debug("Argument: {}", arg.toString());
                }
            }
        }
        // The upload methods are not gated by the standalone flag, unlike the select methods.
        return BrowserFunctions.excelUpload(shell, args);
    }
    
    /**
     * Calls the right Java method for the given JavaScript.
     *
     * @param arg0 the first argument passed by the JavaScript
     * @return the Object
     */
    public Object fileUpload(Object arg0) {
        Object[] args = new Object[] { arg0 };
        
        logger.debug("JavaFX JavaScript bridge fileUpload called with {} arguments.", args.length);
        if (logger.isDebugEnabled()) {
            for (Object arg : args) {
                if (arg != null) {
                    logger.debug("Argument: {}", arg.toString());
                }
            }
        }
        return BrowserFunctions.fileUpload(shell, args);
    }
    
    /**
     * Calls the right Java method for the given JavaScript.
     *
     * @param arg0 the first argument passed by the JavaScript
     * @return the Object
     */
    public Object pictureUpload(Object arg0) {
        Object[] args = new Object[] { arg0 };
        
        logger.debug("JavaFX JavaScript bridge pictureUpload called with {} arguments.", args.length);
        if (logger.isDebugEnabled()) {
            for (Object arg : args) {
                if (arg != null) {
                    logger.debug("Argument: {}", arg.toString());
                }
            }
        }
        return BrowserFunctions.pictureUpload(shell, args);
    }
    
    /**
     * Calls the right Java method for the given JavaScript.
     *
     * @param arg0 the first argument passed by the JavaScript
     * @param arg1 the second argument passed by the JavaScript
     * @param arg2 the third argument passed by the JavaScript.
     * @return the Object
     */
    public Object imageUpload(Object arg0, Object arg1, Object arg2) {
        Object[] args = new Object[] { arg0, arg1, arg2 };
        
        logger.debug("JavaFX JavaScript bridge imageUpload called with {} arguments.", args.length);
        if (logger.isDebugEnabled()) {
            for (Object arg : args) {
                if (arg != null) {
                    logger.debug("Argument: {}", arg.toString());
                }
            }
        }
        return BrowserFunctions.imageUpload(shell, args);
    }
    
    /**
     * Calls the right Java method for the given JavaScript.
     *
     * @param arg0 the first argument passed by the JavaScript
     * @return the Object
     */
    public Object audioUpload(Object arg0) {
        Object[] args = new Object[] { arg0 };
        
        logger.debug("JavaFX JavaScript bridge audioUpload called with {} arguments.", args.length);
        if (logger.isDebugEnabled()) {
            for (Object arg : args) {
                if (arg != null) {
                    logger.debug("Argument: {}", arg.toString());
                }
            }
        }
        return BrowserFunctions.audioUpload(shell, args);
    }
    
    /**
     * Calls the right Java method for the given JavaScript.
     *
     * @param arg0 the first argument passed by the JavaScript.
     * @return the Object
     */
    public Object openUrl(Object arg0) {
        Object[] args = new Object[] { arg0 };
        
        logger.debug("JavaFX JavaScript bridge openUrl called with {} arguments.", args.length);
        if (logger.isDebugEnabled()) {
            for (Object arg : args) {
                if (arg != null) {
                    logger.debug("Argument: {}", arg.toString());
                }
            }
        }
        // openUrl and openWindow pass no shell; only the arguments go to BrowserFunctions.
        return BrowserFunctions.openUrl(args);
    }
    
    /**
     * Calls the right Java method for the given JavaScript.
     *
     * @param arg0 the first argument passed by the JavaScript.
     * @return the Object
     */
    public Object openWindow(Object arg0) {
        Object[] args = new Object[] { arg0 };
        
        logger.debug("JavaFX JavaScript bridge openWindow called with {} arguments.", args.length);
        if (logger.isDebugEnabled()) {
            for (Object arg : args) {
                if (arg != null) {
                    logger.debug("Argument: {}", arg.toString());
                }
            }
        }
        return BrowserFunctions.openWindow(args);
    }
}
