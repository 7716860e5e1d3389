/*
 * Exposes Java operations to JavaScript running in an SWT Browser. Constructing the bridge
 * registers itself under the given name, then registers one BrowserFunction per operation under
 * fixed cm-prefixed names. When the page calls one of those names, SWT invokes the matching
 * function() override with the JavaScript arguments as an Object array. Each override logs the
 * call at debug level, forwards the arguments to a static method of BrowserFunctions and returns
 * that method's result to the page. The standalone flag is handed to the page and also suppresses
 * the two selection functions, and a close-window listener disposes the functions created here.
 */
package it.ralnelio.cm.bw;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SwtJsBridge extends BrowserFunction {
	/**
	 * Static field of the outer class, shared by every nested function, so all their log lines
	 * come out under the bridge's logger.
	 */
	private static final Logger logger = LoggerFactory.getLogger(SwtJsBridge.class);

	/**
	 * Read from the browser once so the non-static nested functions can pass it to
	 * BrowserFunctions; the static nested functions never use it.
	 */
	private final Shell shell;

	/**
	 * The super call registers this object as a JavaScript function called name. The shell is
	 * assigned before attachFunctions, so it is already set when the nested functions that read it
	 * are created.
	 */
	SwtJsBridge(final Browser browser, final String name, final boolean standalone) {
		super(browser, name);
		shell = browser.getShell();
		attachFunctions(browser, standalone);
	}

	/**
	 * Handles calls to the bridge's own JavaScript name: it only logs and returns null to the
	 * page, so no operation runs.
	 */
	@Override
	public Object function(final Object[] arguments) {
		// The count is logged on every call, but the loop below runs only when debug is enabled,
		// which skips the iteration and toString calls otherwise. Null elements are skipped
		// because calling toString on them would throw a NullPointerException.
		logger.debug("SWT JavaScript bridge called with {} arguments.", arguments.length);
		if (logger.isDebugEnabled()) {
			for (final Object o : arguments) {
				if (o != null) {
					logger.debug("Argument: {}", o.toString());
				}
			}
		}
		return null;
	}

	/**
	 * Each constructor call registers its JavaScript name immediately. The locals are kept only so
	 * the close listener can dispose them. The strings must match exactly what the page calls: for
	 * example, cmPrintCard maps to PrintTempCardFunction.
	 */
	private void attachFunctions(final Browser browser, final boolean standalone) {
		final BrowserFunction standaloneFunction = new StandaloneFunction(browser, "cmStandalone", standalone);
		final BrowserFunction setTitleFunction = new SetTitleFunction(browser, "cmSetTitle");
		final BrowserFunction printTempCardFunction = new PrintTempCardFunction(browser, "cmPrintCard");
		final BrowserFunction printRegistrationFunction = new PrintRegistrationFunction(browser, "cmPrintRegistration");
		final BrowserFunction printBoughtCreditsFunction = new PrintBoughtCreditsFunction(browser, "cmPrintBoughtCredits");
		final BrowserFunction printAdditionFunction = new PrintAdditionFunction(browser, "cmPrintAddition");
		final BrowserFunction printTicketFunction = new PrintTicketFunction(browser, "cmPrintTicket");
		final BrowserFunction snapshotFunction = new SnapshotAndUploadFunction(browser, "cmSnapshot");
		// In standalone mode, cmExcelSelect and cmCsvSelect are never registered, so the page has
		// no such functions. The null left in these two locals is why the close listener checks
		// them before disposing.
		final BrowserFunction excelSelectFunction = standalone ? null : new ExcelSelectFunction(browser, "cmExcelSelect");
		final BrowserFunction csvSelectFunction = standalone ? null : new CsvSelectFunction(browser, "cmCsvSelect");
		final BrowserFunction excelUploadFunction = new ExcelSelectAndUploadFunction(browser, "cmExcelUpload");
		final BrowserFunction fileUploadFunction = new FileSelectAndUploadFunction(browser, "cmFileUpload");
		final BrowserFunction pictureSelectFunction = new PictureSelectAndUploadFunction(browser, "cmPictureUpload");
		final BrowserFunction imageSelectFunction = new ImageSelectAndUploadFunction(browser, "cmImageUpload");
		final BrowserFunction audioSelectFunction = new AudioSelectAndUploadFunction(browser, "cmAudioUpload");
		final BrowserFunction openUrlFunction = new OpenUrlFunction(browser, "cmOpenUrl");
		final BrowserFunction openWindowFunction = new OpenWindowFunction(browser, "cmOpenWindowFunction");

		// Runs when the browser's window is closed. Disposing unregisters each JavaScript name.
		// Every function created above is disposed here, with null checks on the two that
		// standalone mode may have left empty.
		browser.addCloseWindowListener((e) -> {
			standaloneFunction.dispose();
			setTitleFunction.dispose();
			printTempCardFunction.dispose();
			printRegistrationFunction.dispose();
			printBoughtCreditsFunction.dispose();
			printAdditionFunction.dispose();
			printTicketFunction.dispose();
			snapshotFunction.dispose();
			if (excelSelectFunction != null) excelSelectFunction.dispose();
			if (csvSelectFunction != null) csvSelectFunction.dispose();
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
	 * Returns the constructor's standalone flag on every call, whatever arguments the page passes.
	 * SWT converts the Boolean to a JavaScript boolean.
	 */
	private static class StandaloneFunction extends BrowserFunction {
		private final boolean standalone;

		StandaloneFunction(final Browser browser, final String name, final boolean standalone) {
			super(browser, name);
			this.standalone = standalone;
		}

		@Override
		public Object function(final Object[] arguments) {
			logger.debug("SWT JavaScript bridge StandaloneFunction called with {} arguments.", arguments.length);
			if (logger.isDebugEnabled()) {
				for (final Object o : arguments) {
					if (o != null) {
						logger.debug("Argument: {}", o.toString());
					}
				}
			}
			return standalone;
		}
	}

	/**
	 * A static nested class, so no shell is involved: the argument array goes to
	 * BrowserFunctions.setTitle unchanged, and all interpretation of it happens there.
	 */
	private static class SetTitleFunction extends BrowserFunction {
		SetTitleFunction(final Browser browser, final String name) {
			super(browser, name);
		}

		@Override
		public Object function(final Object[] arguments) {
			logger.debug("SWT JavaScript bridge SetTitleFunction called with {} arguments.", arguments.length);
			if (logger.isDebugEnabled()) {
				for (final Object o : arguments) {
					if (o != null) {
						logger.debug("Argument: {}", o.toString());
					}
				}
			}
			return BrowserFunctions.setTitle(arguments);
		}
	}

	/**
	 * Bound to cmPrintCard. The JavaScript name and the BrowserFunctions.printCard method both
	 * lack the word temp, so trace calls from the page by the JavaScript name.
	 */
	private static class PrintTempCardFunction extends BrowserFunction {
		PrintTempCardFunction(final Browser browser, final String name) {
			super(browser, name);
		}

		@Override
		public Object function(final Object[] arguments) {
			logger.debug("SWT JavaScript bridge PrintTempCardFunction called with {} arguments.", arguments.length);
			if (logger.isDebugEnabled()) {
				for (final Object o : arguments) {
					if (o != null) {
						logger.debug("Argument: {}", o.toString());
					}
				}
			}
			return BrowserFunctions.printCard(arguments);
		}
	}

	/**
	 * Same pattern as the other print functions: it is static, passes no shell and hands its
	 * result back to the page as is.
	 */
	private static class PrintRegistrationFunction extends BrowserFunction {
		PrintRegistrationFunction(final Browser browser, final String name) {
			super(browser, name);
		}

		@Override
		public Object function(final Object[] arguments) {
			logger.debug("SWT JavaScript bridge PrintRegistrationFunction called with {} arguments.", arguments.length);
			if (logger.isDebugEnabled()) {
				for (final Object o : arguments) {
					if (o != null) {
						logger.debug("Argument: {}", o.toString());
					}
				}
			}
			return BrowserFunctions.printRegistration(arguments);
		}
	}

	/**
	 * Forwards to printBoughtCredits under the name cmPrintBoughtCredits, with no shell and no
	 * change to the arguments.
	 */
	private static class PrintBoughtCreditsFunction extends BrowserFunction {
		PrintBoughtCreditsFunction(final Browser browser, final String name) {
			super(browser, name);
		}

		@Override
		public Object function(final Object[] arguments) {
			logger.debug("SWT JavaScript bridge PrintBoughtCreditsFunction called with {} arguments.", arguments.length);
			if (logger.isDebugEnabled()) {
				for (final Object o : arguments) {
					if (o != null) {
						logger.debug("Argument: {}", o.toString());
					}
				}
			}
			return BrowserFunctions.printBoughtCredits(arguments);
		}
	}

	/**
	 * Forwards to printAddition under the name cmPrintAddition, with the same pass-through
	 * behaviour as the other print functions.
	 */
	private static class PrintAdditionFunction extends BrowserFunction {
		PrintAdditionFunction(final Browser browser, final String name) {
			super(browser, name);
		}

		@Override
		public Object function(final Object[] arguments) {
			logger.debug("SWT JavaScript bridge PrintAdditionFunction called with {} arguments.", arguments.length);
			if (logger.isDebugEnabled()) {
				for (final Object o : arguments) {
					if (o != null) {
						logger.debug("Argument: {}", o.toString());
					}
				}
			}
			return BrowserFunctions.printAddition(arguments);
		}
	}

	/**
	 * Forwards to printTicket under the name cmPrintTicket; like every print function here, it
	 * does not touch the shell.
	 */
	private static class PrintTicketFunction extends BrowserFunction {
		PrintTicketFunction(final Browser browser, final String name) {
			super(browser, name);
		}

		@Override
		public Object function(final Object[] arguments) {
			logger.debug("SWT JavaScript bridge PrintTicketFunction called with {} arguments.", arguments.length);
			if (logger.isDebugEnabled()) {
				for (final Object o : arguments) {
					if (o != null) {
						logger.debug("Argument: {}", o.toString());
					}
				}
			}
			return BrowserFunctions.printTicket(arguments);
		}
	}

	/**
	 * A non-static inner class, so it can read the enclosing bridge's shell. The shell is passed
	 * first, then the raw arguments.
	 */
	private class SnapshotAndUploadFunction extends BrowserFunction {
		SnapshotAndUploadFunction(final Browser browser, final String name) {
			super(browser, name);
		}

		@Override
		public Object function(final Object[] arguments) {
			logger.debug("SWT JavaScript bridge SnapshotAndUploadFunction called with {} arguments.", arguments.length);
			if (logger.isDebugEnabled()) {
				for (final Object o : arguments) {
					if (o != null) {
						logger.debug("Argument: {}", o.toString());
					}
				}
			}
			return BrowserFunctions.snapshot(shell, arguments);
		}
	}

	/**
	 * Passes false as the second argument of workbookSelect. CsvSelectFunction passes true, so
	 * both JavaScript names share one implementation.
	 */
	private class ExcelSelectFunction extends BrowserFunction {
		ExcelSelectFunction(final Browser browser, final String name) {
			super(browser, name);
		}

		@Override
		public Object function(final Object[] arguments) {
			logger.debug("SWT JavaScript bridge ExcelSelectFunction called with {} arguments.", arguments.length);
			if (logger.isDebugEnabled()) {
				for (final Object o : arguments) {
					if (o != null) {
						logger.debug("Argument: {}", o.toString());
					}
				}
			}
			return BrowserFunctions.workbookSelect(shell, false, arguments);
		}
	}

	/**
	 * Registered only when not standalone, like ExcelSelectFunction; the only difference between
	 * them is the true flag passed to workbookSelect.
	 */
	private class CsvSelectFunction extends BrowserFunction {
		CsvSelectFunction(final Browser browser, final String name) {
			super(browser, name);
		}

		@Override
		public Object function(final Object[] arguments) {
			logger.debug("SWT JavaScript bridge CsvSelectFunction called with {} arguments.", arguments.length);
			if (logger.isDebugEnabled()) {
				for (final Object o : arguments) {
					if (o != null) {
						logger.debug("Argument: {}", o.toString());
					}
				}
			}
			return BrowserFunctions.workbookSelect(shell, true, arguments);
		}
	}

	/**
	 * Unlike cmExcelSelect, this function is registered in standalone mode too, and it goes
	 * through BrowserFunctions.excelUpload instead of workbookSelect.
	 */
	private class ExcelSelectAndUploadFunction extends BrowserFunction {
		ExcelSelectAndUploadFunction(final Browser browser, final String name) {
			super(browser, name);
		}

		@Override
		public Object function(final Object[] arguments) {
			logger.debug("SWT JavaScript bridge ExcelSelectAndUploadFunction called with {} arguments.", arguments.length);
			if (logger.isDebugEnabled()) {
				for (final Object o : arguments) {
					if (o != null) {
						logger.debug("Argument: {}", o.toString());
					}
				}
			}
			return BrowserFunctions.excelUpload(shell, arguments);
		}
	}

	/**
	 * Passes the shell and the arguments to BrowserFunctions.fileUpload, and returns its result to
	 * cmFileUpload callers.
	 */
	private class FileSelectAndUploadFunction extends BrowserFunction {
		FileSelectAndUploadFunction(final Browser browser, final String name) {
			super(browser, name);
		}

		@Override
		public Object function(final Object[] arguments) {
			logger.debug("SWT JavaScript bridge FileSelectAndUploadFunction called with {} arguments.", arguments.length);
			if (logger.isDebugEnabled()) {
				for (final Object o : arguments) {
					if (o != null) {
						logger.debug("Argument: {}", o.toString());
					}
				}
			}
			return BrowserFunctions.fileUpload(shell, arguments);
		}
	}

	/**
	 * cmPictureUpload and cmImageUpload reach different BrowserFunctions methods, pictureUpload
	 * here and imageUpload in the next class. Apart from that call, the two classes are identical.
	 */
	private class PictureSelectAndUploadFunction extends BrowserFunction {
		PictureSelectAndUploadFunction(final Browser browser, final String name) {
			super(browser, name);
		}

		@Override
		public Object function(final Object[] arguments) {
			logger.debug("SWT JavaScript bridge PictureSelectAndUploadFunction called with {} arguments.", arguments.length);
			if (logger.isDebugEnabled()) {
				for (final Object o : arguments) {
					if (o != null) {
						logger.debug("Argument: {}", o.toString());
					}
				}
			}
			return BrowserFunctions.pictureUpload(shell, arguments);
		}
	}

	/**
	 * Passes the shell to BrowserFunctions.imageUpload, so it needs access to the enclosing
	 * instance like the other upload functions.
	 */
	private class ImageSelectAndUploadFunction extends BrowserFunction {
		ImageSelectAndUploadFunction(final Browser browser, final String name) {
			super(browser, name);
		}

		@Override
		public Object function(final Object[] arguments) {
			logger.debug("SWT JavaScript bridge ImageSelectAndUploadFunction called with {} arguments.", arguments.length);
			if (logger.isDebugEnabled()) {
				for (final Object o : arguments) {
					if (o != null) {
						logger.debug("Argument: {}", o.toString());
					}
				}
			}
			return BrowserFunctions.imageUpload(shell, arguments);
		}
	}

	/**
	 * Bound to cmAudioUpload; it forwards the shell and the arguments to
	 * BrowserFunctions.audioUpload.
	 */
	private class AudioSelectAndUploadFunction extends BrowserFunction {
		AudioSelectAndUploadFunction(final Browser browser, final String name) {
			super(browser, name);
		}

		@Override
		public Object function(final Object[] arguments) {
			logger.debug("SWT JavaScript bridge AudioSelectAndUploadFunction called with {} arguments.", arguments.length);
			if (logger.isDebugEnabled()) {
				for (final Object o : arguments) {
					if (o != null) {
						logger.debug("Argument: {}", o.toString());
					}
				}
			}
			return BrowserFunctions.audioUpload(shell, arguments);
		}
	}

	/**
	 * Static like the print functions: BrowserFunctions.openUrl receives only the arguments, with
	 * no shell.
	 */
	private static class OpenUrlFunction extends BrowserFunction {
		OpenUrlFunction(final Browser browser, final String name) {
			super(browser, name);
		}

		@Override
		public Object function(final Object[] arguments) {
			logger.debug("SWT JavaScript bridge OpenUrlFunction called with {} arguments.", arguments.length);
			if (logger.isDebugEnabled()) {
				for (final Object o : arguments) {
					if (o != null) {
						logger.debug("Argument: {}", o.toString());
					}
				}
			}
			return BrowserFunctions.openUrl(arguments);
		}
	}

	/**
	 * Registered as cmOpenWindowFunction, the only JavaScript name here that ends in Function, so
	 * pages must call that full name.
	 */
	private static class OpenWindowFunction extends BrowserFunction {
		OpenWindowFunction(final Browser browser, final String name) {
			super(browser, name);
		}

		@Override
		public Object function(final Object[] arguments) {
			logger.debug("SWT JavaScript bridge OpenWindowFunction called with {} arguments.", arguments.length);
			if (logger.isDebugEnabled()) {
				for (final Object o : arguments) {
					if (o != null) {
						logger.debug("Argument: {}", o.toString());
					}
				}
			}
			return BrowserFunctions.openWindow(arguments);
		}
	}
}
