/*
 * Exposes a set of Java callbacks to JavaScript running in an SWT Browser, each under a fixed
 * global name beginning with "cm". Constructing the bridge registers the bridge itself under the
 * caller's name, captures the browser's shell, and creates one BrowserFunction per operation.
 * Every callback logs its arguments at debug level, hands the raw argument array to a matching
 * static method in BrowserFunctions, and returns that method's result to the page. Callbacks that
 * pass the shell are inner classes reading the bridge's field, while the others are static nested
 * classes. The standalone flag decides whether the Excel and CSV selection functions exist and is
 * reported to the page by cmStandalone, and a close-window listener disposes the functions created
 * here.
 */
package it.ralnelio.cm.bw;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class SwtJsBridge.
 */
final class SwtJsBridge extends BrowserFunction {

    /** The Constant logger. */
    private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

    /** The shell. */
    private final Shell shell;

    /**
     * Instantiates a new SWTJS bridge.
     *
     * @param browser the browser
     * @param name the name
     * @param standalone whether the application runs standalone
     */
    SwtJsBridge(final Browser browser, final String name, final boolean standalone) {
        // The BrowserFunction constructor installs this object in the browser under name, so the
        // page can call it as a global function; unlike the helpers below, this name is chosen by
        // the caller.
        super(browser, name);
        // Assigned before attachFunctions registers the inner-class functions, so the field is
        // already set by the time the page can call any of them; each one reads it at call time
        // and passes it to BrowserFunctions.
        shell = browser.getShell();
        // Registers seventeen cm functions, or fifteen when standalone, and hooks their disposal
        // to the browser's close-window event.
        attachFunctions(browser, standalone);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.swt.browser.BrowserFunction#function(java.lang.Object[])
     */
    @Override
    public Object function(final Object[] arguments) {
        // Entry point for calls made under the caller-chosen name: it only logs the call and
        // performs no action.
        logger.debug("SWT JavaScript bridge called with {} arguments.", arguments.length);
        // The guard skips the per-argument loop entirely when debug is off; null arguments are
        // skipped because calling toString on them would throw.
        if (logger.isDebugEnabled()) {
            for (Object argument : arguments) {
                if (argument != null) {
                    logger.debug("Argument: {}", argument.toString());
                }
            }
        }
        // JavaScript receives null from this name whatever arguments it passes.
        return null;
    }

    /**
     * Attach functions.
     *
     * @param browser the browser
     * @param standalone whether the application runs standalone
     */
    private void attachFunctions(final Browser browser, final boolean standalone) {
        // Each constructor registers its function in the browser at once; the locals are kept only
        // so the close listener below can dispose them.
        final BrowserFunction standaloneFunction = new StandaloneFunction(browser, standalone);
        final BrowserFunction setTitleFunction = new SetTitleFunction(browser);
        final BrowserFunction printTempCardFunction = new PrintTempCardFunction(browser);
        final BrowserFunction printRegistrationFunction = new PrintRegistrationFunction(browser);
        final BrowserFunction printBoughtCreditsFunction = new PrintBoughtCreditsFunction(browser);
        final BrowserFunction printAdditionFunction = new PrintAdditionFunction(browser);
        final BrowserFunction printTicketFunction = new PrintTicketFunction(browser);
        final BrowserFunction snapshotFunction = new SnapshotFunction(browser);
        // In standalone mode these two are never created, so cmExcelSelect and cmCsvSelect are
        // undefined in the page and the locals stay null; cmExcelUpload on the next line is
        // registered in both modes.
        final BrowserFunction excelSelectFunction = standalone ? null : new ExcelSelectFunction(browser);
        final BrowserFunction csvSelectFunction = standalone ? null : new CsvSelectFunction(browser);
        final BrowserFunction excelUploadFunction = new ExcelUploadFunction(browser);
        final BrowserFunction fileUploadFunction = new FileUploadFunction(browser);
        final BrowserFunction pictureSelectFunction = new PictureUploadFunction(browser);
        final BrowserFunction imageSelectFunction = new ImageUploadFunction(browser);
        final BrowserFunction audioSelectFunction = new AudioUploadFunction(browser);
        final BrowserFunction openUrlFunction = new OpenUrlFunction(browser);
        final BrowserFunction openWindowFunction = new OpenWindowFunction(browser);

        // The lambda captures the effectively final locals above; disposing a BrowserFunction
        // removes its global name from the browser, so after the window closes none of these names
        // can be called.
        browser.addCloseWindowListener(e -> {
            standaloneFunction.dispose();
            setTitleFunction.dispose();
            printTempCardFunction.dispose();
            printRegistrationFunction.dispose();
            printBoughtCreditsFunction.dispose();
            printAdditionFunction.dispose();
            printTicketFunction.dispose();
            snapshotFunction.dispose();
            // These checks mirror the standalone condition at creation; without them, closing a
            // standalone window would throw a NullPointerException inside the listener and skip
            // the disposals after it.
            if (excelSelectFunction != null) {
                excelSelectFunction.dispose();
            }
            if (csvSelectFunction != null) {
                csvSelectFunction.dispose();
            }
            excelUploadFunction.dispose();
            fileUploadFunction.dispose();
            pictureSelectFunction.dispose();
            imageSelectFunction.dispose();
            audioSelectFunction.dispose();
            openUrlFunction.dispose();
            openWindowFunction.dispose();
        });
    }

    /**
     * Static because it needs no shell, only the flag copied in at construction; the page reads it
     * as cmStandalone.
     */
    private static class StandaloneFunction extends BrowserFunction {
        /** The standalone. */
        private final boolean standalone;

        /**
         * Instantiates a new standalone function.
         *
         * @param browser the browser
         * @param standalone whether the application runs standalone
         */
        StandaloneFunction(final Browser browser, final boolean standalone) {
            super(browser, "cmStandalone");
            this.standalone = standalone;
        }

        /*
         * (non-Javadoc)
         *
         * @see org.eclipse.swt.browser.BrowserFunction#function(java.lang.Object[])
         */
        @Override
        public Object function(final Object[] arguments) {
            // Same debug logging as the bridge's own function, repeated in every nested class: the
            // count is logged always, each non-null argument only when debug is enabled.
            logger.debug("SWT JavaScript bridge StandaloneFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (Object argument : arguments) {
                    if (argument != null) {
                        logger.debug("Argument: {}", argument.toString());
                    }
                }
            }
            // The boolean is autoboxed to Boolean, which SWT converts to a JavaScript boolean; any
            // arguments the page passes are ignored.
            return standalone;
        }
    }

    /**
     * Static, and calls BrowserFunctions without the shell; the page calls it as cmSetTitle.
     */
    private static class SetTitleFunction extends BrowserFunction {

        SetTitleFunction(final Browser browser) {
            super(browser, "cmSetTitle");
        }

        @Override
        public Object function(final Object[] arguments) {
            logger.debug("SWT JavaScript bridge SetTitleFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (Object argument : arguments) {
                    if (argument != null) {
                        logger.debug("Argument: {}", argument.toString());
                    }
                }
            }
            // The argument array is forwarded as received, so any check on count or types happens
            // inside BrowserFunctions.setTitle, and its result goes back to the page unchanged.
            return BrowserFunctions.setTitle(arguments);
        }
    }

    /**
     * Registered as cmPrintCard rather than a name derived from the class, so page scripts must
     * use that name.
     */
    private static class PrintTempCardFunction extends BrowserFunction {

        PrintTempCardFunction(final Browser browser) {
            super(browser, "cmPrintCard");
        }

        @Override
        public Object function(final Object[] arguments) {
            logger.debug("SWT JavaScript bridge PrintTempCardFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (Object argument : arguments) {
                    if (argument != null) {
                        logger.debug("Argument: {}", argument.toString());
                    }
                }
            }
            // Forwards the untouched arguments and returns whatever printCard returns.
            return BrowserFunctions.printCard(arguments);
        }
    }

    /**
     * Static, no shell; exposed to the page as cmPrintRegistration.
     */
    private static class PrintRegistrationFunction extends BrowserFunction {

        PrintRegistrationFunction(final Browser browser) {
            super(browser, "cmPrintRegistration");
        }

        @Override
        public Object function(final Object[] arguments) {
            logger.debug("SWT JavaScript bridge PrintRegistrationFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (Object argument : arguments) {
                    if (argument != null) {
                        logger.debug("Argument: {}", argument.toString());
                    }
                }
            }
            // Arguments pass through unchanged; the result of printRegistration is returned to the
            // page as is.
            return BrowserFunctions.printRegistration(arguments);
        }
    }

    /**
     * Static, no shell; exposed as cmPrintBoughtCredits.
     */
    private static class PrintBoughtCreditsFunction extends BrowserFunction {

        PrintBoughtCreditsFunction(final Browser browser) {
            super(browser, "cmPrintBoughtCredits");
        }

        @Override
        public Object function(final Object[] arguments) {
            logger.debug("SWT JavaScript bridge PrintBoughtCreditsFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (Object argument : arguments) {
                    if (argument != null) {
                        logger.debug("Argument: {}", argument.toString());
                    }
                }
            }
            // Forwards the raw arguments to printBoughtCredits and returns its result.
            return BrowserFunctions.printBoughtCredits(arguments);
        }
    }

    /**
     * Static, no shell; exposed as cmPrintAddition.
     */
    private static class PrintAdditionFunction extends BrowserFunction {

        PrintAdditionFunction(final Browser browser) {
            super(browser, "cmPrintAddition");
        }

        @Override
        public Object function(final Object[] arguments) {
            logger.debug("SWT JavaScript bridge PrintAdditionFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (Object argument : arguments) {
                    if (argument != null) {
                        logger.debug("Argument: {}", argument.toString());
                    }
                }
            }
            // Forwards the raw arguments to printAddition and returns its result.
            return BrowserFunctions.printAddition(arguments);
        }
    }

    /**
     * Static, no shell; exposed as cmPrintTicket.
     */
    private static class PrintTicketFunction extends BrowserFunction {

        PrintTicketFunction(final Browser browser) {
            super(browser, "cmPrintTicket");
        }

        @Override
        public Object function(final Object[] arguments) {
            logger.debug("SWT JavaScript bridge PrintTicketFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (Object argument : arguments) {
                    if (argument != null) {
                        logger.debug("Argument: {}", argument.toString());
                    }
                }
            }
            // Forwards the raw arguments to printTicket and returns its result.
            return BrowserFunctions.printTicket(arguments);
        }
    }

    /**
     * Non-static so it can read the enclosing bridge's shell field; exposed as cmSnapshot.
     */
    private class SnapshotFunction extends BrowserFunction {

        SnapshotFunction(final Browser browser) {
            super(browser, "cmSnapshot");
        }

        @Override
        public Object function(final Object[] arguments) {
            logger.debug("SWT JavaScript bridge SnapshotAndUploadFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (Object argument : arguments) {
                    if (argument != null) {
                        logger.debug("Argument: {}", argument.toString());
                    }
                }
            }
            // The shell goes first, then the argument array exactly as the page sent it.
            return BrowserFunctions.snapshot(shell, arguments);
        }
    }

    /**
     * Created only when not standalone; inner class so it can pass the bridge's shell.
     */
    private class ExcelSelectFunction extends BrowserFunction {
        ExcelSelectFunction(final Browser browser) {
            super(browser, "cmExcelSelect");
        }

        @Override
        public Object function(final Object[] arguments) {
            logger.debug("SWT JavaScript bridge ExcelSelectFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (Object argument : arguments) {
                    if (argument != null) {
                        logger.debug("Argument: {}", argument.toString());
                    }
                }
            }
            // The false flag selects the non-CSV path of workbookSelect; CsvSelectFunction calls
            // the same method with true, so both names share one implementation.
            return BrowserFunctions.workbookSelect(shell, false, arguments);
        }
    }

    /**
     * Created only when not standalone, like ExcelSelectFunction; exposed as cmCsvSelect.
     */
    private class CsvSelectFunction extends BrowserFunction {
        CsvSelectFunction(final Browser browser) {
            super(browser, "cmCsvSelect");
        }

        @Override
        public Object function(final Object[] arguments) {
            logger.debug("SWT JavaScript bridge CsvSelectFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (Object argument : arguments) {
                    if (argument != null) {
                        logger.debug("Argument: {}", argument.toString());
                    }
                }
            }
            // The true flag selects the CSV path of the shared workbookSelect method.
            return BrowserFunctions.workbookSelect(shell, true, arguments);
        }
    }

    /**
     * Registered in both modes, unlike cmExcelSelect; exposed as cmExcelUpload.
     */
    private class ExcelUploadFunction extends BrowserFunction {

        ExcelUploadFunction(final Browser browser) {
            super(browser, "cmExcelUpload");
        }

        @Override
        public Object function(final Object[] arguments) {
            logger.debug("SWT JavaScript bridge ExcelSelectAndUploadFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (Object argument : arguments) {
                    if (argument != null) {
                        logger.debug("Argument: {}", argument.toString());
                    }
                }
            }
            // Passes the shell and the raw arguments to excelUpload and returns its result.
            return BrowserFunctions.excelUpload(shell, arguments);
        }
    }

    /**
     * Inner class so it can pass the shell; exposed as cmFileUpload.
     */
    private class FileUploadFunction extends BrowserFunction {

        FileUploadFunction(final Browser browser) {
            super(browser, "cmFileUpload");
        }

        @Override
        public Object function(final Object[] arguments) {
            logger.debug("SWT JavaScript bridge FileSelectAndUploadFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (Object argument : arguments) {
                    if (argument != null) {
                        logger.debug("Argument: {}", argument.toString());
                    }
                }
            }
            // Passes the shell and the raw arguments to fileUpload and returns its result.
            return BrowserFunctions.fileUpload(shell, arguments);
        }
    }

    /**
     * Inner class so it can pass the shell; exposed as cmPictureUpload, held in attachFunctions as
     * pictureSelectFunction.
     */
    private class PictureUploadFunction extends BrowserFunction {

        PictureUploadFunction(final Browser browser) {
            super(browser, "cmPictureUpload");
        }

        @Override
        public Object function(final Object[] arguments) {
            logger.debug("SWT JavaScript bridge PictureSelectAndUploadFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (Object argument : arguments) {
                    if (argument != null) {
                        logger.debug("Argument: {}", argument.toString());
                    }
                }
            }
            // Passes the shell and the raw arguments to pictureUpload and returns its result.
            return BrowserFunctions.pictureUpload(shell, arguments);
        }
    }

    /**
     * Inner class so it can pass the shell; exposed as cmImageUpload.
     */
    private class ImageUploadFunction extends BrowserFunction {

        ImageUploadFunction(final Browser browser) {
            super(browser, "cmImageUpload");
        }

        @Override
        public Object function(final Object[] arguments) {
            logger.debug("SWT JavaScript bridge ImageSelectAndUploadFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (Object argument : arguments) {
                    if (argument != null) {
                        logger.debug("Argument: {}", argument.toString());
                    }
                }
            }
            // Passes the shell and the raw arguments to imageUpload and returns its result.
            return BrowserFunctions.imageUpload(shell, arguments);
        }
    }

    /**
     * Inner class so it can pass the shell; exposed as cmAudioUpload.
     */
    private class AudioUploadFunction extends BrowserFunction {

        AudioUploadFunction(final Browser browser) {
            super(browser, "cmAudioUpload");
        }

        @Override
        public Object function(final Object[] arguments) {
            logger.debug("SWT JavaScript bridge AudioSelectAndUploadFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (Object argument : arguments) {
                    if (argument != null) {
                        logger.debug("Argument: {}", argument.toString());
                    }
                }
            }
            // Passes the shell and the raw arguments to audioUpload and returns its result.
            return BrowserFunctions.audioUpload(shell, arguments);
        }
    }

    /**
     * Static, no shell; exposed as cmOpenUrl.
     */
    private static class OpenUrlFunction extends BrowserFunction {

        OpenUrlFunction(final Browser browser) {
            super(browser, "cmOpenUrl");
        }

        @Override
        public Object function(final Object[] arguments) {
            logger.debug("SWT JavaScript bridge OpenUrlFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (Object argument : arguments) {
                    if (argument != null) {
                        logger.debug("Argument: {}", argument.toString());
                    }
                }
            }
            // Forwards the raw arguments to openUrl and returns its result to the page.
            return BrowserFunctions.openUrl(arguments);
        }
    }

    /**
     * Static, no shell; its page name is cmOpenWindowFunction, keeping the Function suffix that
     * the other names drop.
     */
    private static class OpenWindowFunction extends BrowserFunction {

        OpenWindowFunction(final Browser browser) {
            super(browser, "cmOpenWindowFunction");
        }

        @Override
        public Object function(final Object[] arguments) {
            logger.debug("SWT JavaScript bridge OpenWindowFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (Object argument : arguments) {
                    if (argument != null) {
                        logger.debug("Argument: {}", argument.toString());
                    }
                }
            }
            // Forwards the raw arguments to openWindow and returns its result to the page.
            return BrowserFunctions.openWindow(arguments);
        }
    }

}
