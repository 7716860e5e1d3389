/*
 * Exposes a set of named Java callbacks to the JavaScript running in an SWT Browser, so page
 * script can ask the desktop side for titles, printing, snapshots, file selection and uploads, and
 * opening URLs or windows. Building the bridge registers the bridge itself under the given name
 * and then attaches eighteen more functions, three of which are skipped in standalone mode. Each
 * function logs its call at debug level and hands the raw argument array to a matching static
 * method of BrowserFunctions, returning that result to the script. Those that need a window also
 * pass the shell that holds the browser. Every attached function is disposed together when that
 * shell is disposed.
 */
package it.ralnelio.cm.bw;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The bridge's own callback does nothing but log and return null; its real job is to own the setup
 * of the other functions, whose names are fixed here and which share the single static logger
 * below.
 */
final class SwtJsBridge extends BrowserFunction {

    /*
    ------------------------------
    Logger
    ------------------------------
     */

    /**
     * Logger instance.
     */
    private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

    /**
     * Creates a new bridge object.
     *
     * @param browser                browser component
     * @param name                   bridge object name
     * @param standalone             whether running in standalone mode
     */
    SwtJsBridge(final Browser browser, final String name, final boolean standalone) {

        // The superclass constructor registers this object in the browser under the given name, so
        // script can call it as soon as construction finishes; the named functions are only
        // attached afterwards.
        super(browser, name);

        // Attach browser functions
        attachFunctions(browser, standalone);
    }

    /**
     * {@inheritDoc}
     */
    public Object function(final Object[] arguments) {

        // The argument count is logged on every call, while the values below are logged only when
        // debug output is on.
        logger.debug("SWT JavaScript bridge called with {} arguments.", arguments.length);
        // Checking the level first skips the loop entirely when debug logging is off, so calls
        // with many arguments cost nothing extra.
        if (logger.isDebugEnabled()) {
            for (final Object o : arguments) {
                // Null entries, which SWT uses for JavaScript null or undefined values, are
                // skipped, so the logged lines can be fewer than the count above.
                if (o != null) {
                    logger.debug("Argument: {}", o);
                }
            }
        }

        // This should correspond to a default output.
        return null;
    }

    /**
     * Attaches custom browser functions.
     *
     * @param browser    browser component
     * @param standalone whether running in standalone mode
     */
    private void attachFunctions(final Browser browser, final boolean standalone) {

        /*
        Create functions objects.
         */
        final StandaloneFunction standaloneFunction = new StandaloneFunction(browser, standalone);
        // Each of these constructors registers its own fixed script name in the same browser at
        // once, so all of them are callable by the time this method returns; the order here only
        // sets the order of registration.
        final SetTitleFunction setTitleFunction = new SetTitleFunction(browser);
        final PrintTempCardFunction printTempCardFunction = new PrintTempCardFunction(browser);
        final PrintRegistrationFunction printRegistrationFunction = new PrintRegistrationFunction(browser);
        final PrintBoughtCreditsFunction printBoughtCreditsFunction = new PrintBoughtCreditsFunction(browser);
        final PrintAdditionFunction printAdditionFunction = new PrintAdditionFunction(browser);
        final PrintTicketFunction printTicketFunction = new PrintTicketFunction(browser);
        final SnapshotFunction snapshotFunction = new SnapshotFunction(browser);
        // In standalone mode the Excel, Word and CSV selection functions are never built, so no
        // function is registered under those three names and page script must not rely on them
        // there; the null values are what the disposer checks for.
        final ExcelSelectFunction excelSelectFunction = standalone ? null : new ExcelSelectFunction(browser);
        final WordSelectFunction wordSelectFunction = standalone ? null : new WordSelectFunction(browser);
        final CsvSelectFunction csvSelectFunction = standalone ? null : new CsvSelectFunction(browser);
        // The upload functions, unlike the three selection functions above, are created in both
        // modes.
        final ExcelUploadFunction excelUploadFunction = new ExcelUploadFunction(browser);
        final FileUploadFunction fileUploadFunction = new FileUploadFunction(browser);
        final PictureUploadFunction pictureSelectFunction = new PictureUploadFunction(browser);
        final ImageUploadFunction imageSelectFunction = new ImageUploadFunction(browser);
        final AudioUploadFunction audioSelectFunction = new AudioUploadFunction(browser);
        final OpenUrlFunction openUrlFunction = new OpenUrlFunction(browser);
        final OpenWindowFunction openWindowFunction = new OpenWindowFunction(browser);

        // Add shell disposer
        browser.getShell().addDisposeListener(e -> {

            // Dispose custom functions
            standaloneFunction.dispose();
            // Disposal runs when the browser's shell is disposed and unregisters each function
            // from the browser; the listener captures the local variables above, which is why they
            // are all final.
            setTitleFunction.dispose();
            printTempCardFunction.dispose();
            printRegistrationFunction.dispose();
            printBoughtCreditsFunction.dispose();
            printAdditionFunction.dispose();
            printTicketFunction.dispose();
            snapshotFunction.dispose();
            // These three null checks mirror the standalone test above; calling dispose on a
            // function that was never built would throw a NullPointerException.
            if (excelSelectFunction != null) {
                excelSelectFunction.dispose();
            }
            if (wordSelectFunction != null) {
                wordSelectFunction.dispose();
            }
            if (csvSelectFunction != null) {
                csvSelectFunction.dispose();
            }
            // The remaining functions were created unconditionally, so they are disposed without
            // any check.
            excelUploadFunction.dispose();
            fileUploadFunction.dispose();
            pictureSelectFunction.dispose();
            imageSelectFunction.dispose();
            audioSelectFunction.dispose();
            openUrlFunction.dispose();
            openWindowFunction.dispose();
        });
    }



    /*
    ------------------------------
    Browser Functions
    ------------------------------
     */

    /**
     * Standalone flag function class.
     */
    private static class StandaloneFunction extends BrowserFunction {

        /*
        Object fields
         */

        /**
         * Whether running in standalone mode.
         */
        private final boolean standalone;

        /**
         * Creates a new function object.
         *
         * @param browser    browser component
         * @param standalone whether running in standalone mode
         */
        StandaloneFunction(final Browser browser, final boolean standalone) {

            // Page script reads the mode by calling cmStandalone, which takes no meaningful
            // arguments.
            super(browser, "cmStandalone");

            // Set fields
            this.standalone = standalone;
        }

        /**
         * {@inheritDoc}
         */
        public Object function(final Object[] arguments) {

            // The same logging pattern as the bridge callback is repeated in every nested
            // function, each with its own label.
            logger.debug("SWT JavaScript bridge StandaloneFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (final Object o : arguments) {
                    if (o != null) {
                        logger.debug("Argument: {}", o);
                    }
                }
            }

            // The primitive flag is boxed to a Boolean, which SWT hands back to script as a
            // JavaScript boolean; the value is fixed when the bridge is built and never changes.
            return this.standalone;
        }
    }

    /**
     * Set title function class.
     */
    private static class SetTitleFunction extends BrowserFunction {

        /**
         * Creates a new function object.
         *
         * @param browser    browser component
         */
        SetTitleFunction(final Browser browser) {

            // Registered as cmSetTitle; this function and the print functions are static nested
            // classes because they need no shell.
            super(browser, "cmSetTitle");
        }

        /**
         * {@inheritDoc}
         */
        public Object function(final Object[] arguments) {

            logger.debug("SWT JavaScript bridge SetTitleFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (final Object o : arguments) {
                    if (o != null) {
                        logger.debug("Argument: {}", o);
                    }
                }
            }

            // The whole argument array is forwarded untouched, so how many values are expected and
            // what they mean is decided by BrowserFunctions, and its return value goes straight
            // back to the script.
            return BrowserFunctions.setTitle(arguments);
        }
    }

    /**
     * Print card function class.
     */
    private static class PrintTempCardFunction extends BrowserFunction {

        /**
         * Creates a new function object.
         *
         * @param browser    browser component
         */
        PrintTempCardFunction(final Browser browser) {

            // The script name is cmPrintCard, not a name built from the class name, so page code
            // must call it by that name.
            super(browser, "cmPrintCard");
        }

        /**
         * {@inheritDoc}
         */
        public Object function(final Object[] arguments) {

            logger.debug("SWT JavaScript bridge PrintTempCardFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (final Object o : arguments) {
                    if (o != null) {
                        logger.debug("Argument: {}", o);
                    }
                }
            }

            // The result of the print call is returned to the script as it is.
            return BrowserFunctions.printCard(arguments);
        }
    }

    /**
     * Print registration function class.
     */
    private static class PrintRegistrationFunction extends BrowserFunction {

        /**
         * Creates a new function object.
         *
         * @param browser    browser component
         */
        PrintRegistrationFunction(final Browser browser) {

            // Registered as cmPrintRegistration.
            super(browser, "cmPrintRegistration");
        }

        /**
         * {@inheritDoc}
         */
        public Object function(final Object[] arguments) {

            logger.debug("SWT JavaScript bridge PrintRegistrationFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (final Object o : arguments) {
                    if (o != null) {
                        logger.debug("Argument: {}", o);
                    }
                }
            }

            // Arguments and result pass through unchanged, as in the other print functions.
            return BrowserFunctions.printRegistration(arguments);
        }
    }

    /**
     * Print bought credits function class.
     */
    private static class PrintBoughtCreditsFunction extends BrowserFunction {

        /**
         * Creates a new function object.
         *
         * @param browser    browser component
         */
        PrintBoughtCreditsFunction(final Browser browser) {

            // Registered as cmPrintBoughtCredits.
            super(browser, "cmPrintBoughtCredits");
        }

        /**
         * {@inheritDoc}
         */
        public Object function(final Object[] arguments) {

            logger.debug("SWT JavaScript bridge PrintBoughtCreditsFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (final Object o : arguments) {
                    if (o != null) {
                        logger.debug("Argument: {}", o);
                    }
                }
            }

            // Delegates with the raw arguments and returns whatever printBoughtCredits gives.
            return BrowserFunctions.printBoughtCredits(arguments);
        }
    }

    /**
     * Print addition function class.
     */
    private static class PrintAdditionFunction extends BrowserFunction {

        /**
         * Creates a new function object.
         *
         * @param browser    browser component
         */
        PrintAdditionFunction(final Browser browser) {

            // Registered as cmPrintAddition.
            super(browser, "cmPrintAddition");
        }

        /**
         * {@inheritDoc}
         */
        public Object function(final Object[] arguments) {

            logger.debug("SWT JavaScript bridge PrintAdditionFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (final Object o : arguments) {
                    if (o != null) {
                        logger.debug("Argument: {}", o);
                    }
                }
            }

            // Delegates with the raw arguments and returns whatever printAddition gives.
            return BrowserFunctions.printAddition(arguments);
        }
    }

    /**
     * Print ticket function class.
     */
    private static class PrintTicketFunction extends BrowserFunction {

        /**
         * Creates a new function object.
         *
         * @param browser    browser component
         */
        PrintTicketFunction(final Browser browser) {

            // Registered as cmPrintTicket.
            super(browser, "cmPrintTicket");
        }

        /**
         * {@inheritDoc}
         */
        public Object function(final Object[] arguments) {

            logger.debug("SWT JavaScript bridge PrintTicketFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (final Object o : arguments) {
                    if (o != null) {
                        logger.debug("Argument: {}", o);
                    }
                }
            }

            // Delegates with the raw arguments and returns whatever printTicket gives.
            return BrowserFunctions.printTicket(arguments);
        }
    }

    /**
     * Snapshot and upload function class.
     */
    private class SnapshotFunction extends BrowserFunction {

        /**
         * Creates a new function object.
         *
         * @param browser    browser component
         */
        SnapshotFunction(final Browser browser) {

            // Registered as cmSnapshot; unlike the static nested functions, this and the other
            // shell-using functions are inner classes, so each instance also holds a reference to
            // the enclosing bridge.
            super(browser, "cmSnapshot");
        }

        /**
         * {@inheritDoc}
         */
        public Object function(final Object[] arguments) {

            // The log label here is SnapshotAndUploadFunction, so log searches must use that text,
            // not the class name.
            logger.debug("SWT JavaScript bridge SnapshotAndUploadFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (final Object o : arguments) {
                    if (o != null) {
                        logger.debug("Argument: {}", o);
                    }
                }
            }

            // getBrowser returns the browser this function was registered in, and its shell is
            // passed along with the raw arguments.
            return BrowserFunctions.snapshot(getBrowser().getShell(), arguments);
        }
    }

    /**
     * Excel select function class.
     */
    private class ExcelSelectFunction extends BrowserFunction {

        /**
         * Creates a new function object.
         *
         * @param browser    browser component
         */
        ExcelSelectFunction(final Browser browser) {

            // Registered as cmExcelSelect and only present when not in standalone mode.
            super(browser, "cmExcelSelect");
        }

        /**
         * {@inheritDoc}
         */
        public Object function(final Object[] arguments) {

            // The log label matches the class name here.
            logger.debug("SWT JavaScript bridge ExcelSelectFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (final Object o : arguments) {
                    if (o != null) {
                        logger.debug("Argument: {}", o);
                    }
                }
            }

            // Shares workbookSelect with the CSV function; the false flag is the only difference
            // between the two calls.
            return BrowserFunctions.workbookSelect(getBrowser().getShell(), false, arguments);
        }
    }

    /**
     * Word select function class.
     */
    private class WordSelectFunction extends BrowserFunction {

        /**
         * Creates a new function object.
         *
         * @param browser    browser component
         */
        WordSelectFunction(final Browser browser) {

            // Registered as cmWordSelect and only present when not in standalone mode.
            super(browser, "cmWordSelect");
        }

        /**
         * {@inheritDoc}
         */
        public Object function(final Object[] arguments) {

            logger.debug("SWT JavaScript bridge WordSelectFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (final Object o : arguments) {
                    if (o != null) {
                        logger.debug("Argument: {}", o);
                    }
                }
            }

            // Passes the browser's shell and the raw arguments to documentSelect and returns its
            // result.
            return BrowserFunctions.documentSelect(getBrowser().getShell(), arguments);
        }
    }

    /**
     * Csv select function class.
     */
    private class CsvSelectFunction extends BrowserFunction {

        /**
         * Creates a new function object.
         *
         * @param browser    browser component
         */
        CsvSelectFunction(final Browser browser) {

            // Registered as cmCsvSelect and only present when not in standalone mode.
            super(browser, "cmCsvSelect");
        }

        /**
         * {@inheritDoc}
         */
        public Object function(final Object[] arguments) {

            logger.debug("SWT JavaScript bridge CsvSelectFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (final Object o : arguments) {
                    if (o != null) {
                        logger.debug("Argument: {}", o);
                    }
                }
            }

            // Same call as the Excel selection, but with the flag set to true.
            return BrowserFunctions.workbookSelect(getBrowser().getShell(), true, arguments);
        }
    }

    /**
     * Excel upload function class.
     */
    private class ExcelUploadFunction extends BrowserFunction {

        /**
         * Creates a new function object.
         *
         * @param browser    browser component
         */
        ExcelUploadFunction(final Browser browser) {

            // Registered as cmExcelUpload and, unlike cmExcelSelect, available in standalone mode
            // too.
            super(browser, "cmExcelUpload");
        }

        /**
         * {@inheritDoc}
         */
        public Object function(final Object[] arguments) {

            // Logged as ExcelSelectAndUploadFunction, a label that differs from the class name.
            logger.debug("SWT JavaScript bridge ExcelSelectAndUploadFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (final Object o : arguments) {
                    if (o != null) {
                        logger.debug("Argument: {}", o);
                    }
                }
            }

            // Passes the shell and raw arguments to excelUpload and returns its result.
            return BrowserFunctions.excelUpload(getBrowser().getShell(), arguments);
        }
    }

    /**
     * Upload generic files function class.
     */
    private class FileUploadFunction extends BrowserFunction {

        /**
         * Creates a new function object.
         *
         * @param browser    browser component
         */
        FileUploadFunction(final Browser browser) {

            // Registered as cmFileUpload, for files of any kind.
            super(browser, "cmFileUpload");
        }

        /**
         * {@inheritDoc}
         */
        public Object function(final Object[] arguments) {

            // Logged as FileSelectAndUploadFunction.
            logger.debug("SWT JavaScript bridge FileSelectAndUploadFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (final Object o : arguments) {
                    if (o != null) {
                        logger.debug("Argument: {}", o);
                    }
                }
            }

            // Passes the shell and raw arguments to fileUpload and returns its result.
            return BrowserFunctions.fileUpload(getBrowser().getShell(), arguments);
        }
    }

    /**
     * Picture upload function class.
     */
    private class PictureUploadFunction extends BrowserFunction {

        /**
         * Creates a new function object.
         *
         * @param browser    browser component
         */
        PictureUploadFunction(final Browser browser) {

            // Registered as cmPictureUpload; the local variable holding it in attachFunctions is
            // named pictureSelectFunction.
            super(browser, "cmPictureUpload");
        }

        /**
         * {@inheritDoc}
         */
        public Object function(final Object[] arguments) {

            // Logged as PictureSelectAndUploadFunction.
            logger.debug("SWT JavaScript bridge PictureSelectAndUploadFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (final Object o : arguments) {
                    if (o != null) {
                        logger.debug("Argument: {}", o);
                    }
                }
            }

            // Passes the shell and raw arguments to pictureUpload, which is kept separate from
            // imageUpload below.
            return BrowserFunctions.pictureUpload(getBrowser().getShell(), arguments);
        }
    }

    /**
     * Image upload function class.
     */
    private class ImageUploadFunction extends BrowserFunction {

        /**
         * Creates a new function object.
         *
         * @param browser    browser component
         */
        ImageUploadFunction(final Browser browser) {

            // Registered as cmImageUpload.
            super(browser, "cmImageUpload");
        }

        /**
         * {@inheritDoc}
         */
        public Object function(final Object[] arguments) {

            // Logged as ImageSelectAndUploadFunction.
            logger.debug("SWT JavaScript bridge ImageSelectAndUploadFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (final Object o : arguments) {
                    if (o != null) {
                        logger.debug("Argument: {}", o);
                    }
                }
            }

            // Passes the shell and raw arguments to imageUpload and returns its result.
            return BrowserFunctions.imageUpload(getBrowser().getShell(), arguments);
        }
    }

    /**
     * Audio upload function class.
     */
    private class AudioUploadFunction extends BrowserFunction {

        /**
         * Creates a new function object.
         *
         * @param browser    browser component
         */
        AudioUploadFunction(final Browser browser) {

            // Registered as cmAudioUpload.
            super(browser, "cmAudioUpload");
        }

        /**
         * {@inheritDoc}
         */
        public Object function(final Object[] arguments) {

            // Logged as AudioSelectAndUploadFunction.
            logger.debug("SWT JavaScript bridge AudioSelectAndUploadFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (final Object o : arguments) {
                    if (o != null) {
                        logger.debug("Argument: {}", o);
                    }
                }
            }

            // Passes the shell and raw arguments to audioUpload and returns its result.
            return BrowserFunctions.audioUpload(getBrowser().getShell(), arguments);
        }
    }

    /**
     * Open URL function class.
     */
    private static class OpenUrlFunction extends BrowserFunction {

        /**
         * Creates a new function object.
         *
         * @param browser    browser component
         */
        OpenUrlFunction(final Browser browser) {

            // Registered as cmOpenUrl; needs no shell, so it is a static nested class.
            super(browser, "cmOpenUrl");
        }

        /**
         * {@inheritDoc}
         */
        public Object function(final Object[] arguments) {

            logger.debug("SWT JavaScript bridge OpenUrlFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (final Object o : arguments) {
                    if (o != null) {
                        logger.debug("Argument: {}", o);
                    }
                }
            }

            // Which argument holds the address is decided by openUrl, which receives the whole
            // array.
            return BrowserFunctions.openUrl(arguments);
        }
    }

    /**
     * Open new window function class.
     */
    private static class OpenWindowFunction extends BrowserFunction {

        /**
         * Creates a new function object.
         *
         * @param browser    browser component
         */
        OpenWindowFunction(final Browser browser) {

            // The script name keeps the Function suffix, so page code must call
            // cmOpenWindowFunction, unlike the other names.
            super(browser, "cmOpenWindowFunction");
        }

        /**
         * {@inheritDoc}
         */
        public Object function(final Object[] arguments) {

            // Logged as OpenWindowFunction, matching the class name.
            logger.debug("SWT JavaScript bridge OpenWindowFunction called with {} arguments.", arguments.length);
            if (logger.isDebugEnabled()) {
                for (final Object o : arguments) {
                    if (o != null) {
                        logger.debug("Argument: {}", o);
                    }
                }
            }

            // Delegates with the raw arguments and returns whatever openWindow gives.
            return BrowserFunctions.openWindow(arguments);
        }
    }
}
