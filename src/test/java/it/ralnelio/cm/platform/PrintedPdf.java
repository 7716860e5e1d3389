package it.ralnelio.cm.platform;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import org.eclipse.swt.widgets.Display;

/**
 * What a print job wrote to GTK's "Print to File" printer (output.pdf in the working folder), read
 * with pdftotext. Print jobs run on the SWT UI thread, as in the programs: the first use starts one
 * that dispatches events (the tests need an X display, e.g. Xvfb, in DISPLAY).
 */
public final class PrintedPdf {

	public static final String PRINTER = "Print to File";
	private static final Path FILE = Paths.get("output.pdf");
	private static Display display;

	/** The text, a form feed after each page. */
	public final String text;
	public final int pages;
	/** Images drawn on the pages (barcodes, QR codes, logos, badges). */
	public final int images;

	private PrintedPdf(String text, String raw) {
		this.text = text;
		this.pages = text.split("\f", -1).length - 1;
		this.images = raw.split("/Subtype /Image", -1).length - 1;
	}

	/** Runs the step that should print and gives the PDF it wrote, or null when none came in 10 s. */
	public static synchronized PrintedPdf of(Runnable step) throws Exception {
		startUiThread();
		Files.deleteIfExists(FILE);
		step.run();
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			byte[] pdf = Files.exists(FILE) ? Files.readAllBytes(FILE) : new byte[0];
			String raw = new String(pdf, StandardCharsets.ISO_8859_1);
			if (raw.trim().endsWith("%%EOF")) {
				Process p = new ProcessBuilder("pdftotext", FILE.toString(), "-").start();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try (InputStream in = p.getInputStream()) {
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0;)
						out.write(buf, 0, n);
				}
				p.waitFor();
				Files.delete(FILE);
				return new PrintedPdf(new String(out.toByteArray(), StandardCharsets.UTF_8), raw);
			}
		}
		return null;
	}

	/** Runs a step on the UI thread, started as for printing; a step that disposes the display leaves a new one behind. */
	public static void onUiThread(Runnable step) throws InterruptedException {
		startUiThread();
		display.syncExec(step);
		startUiThread();
	}

	private static void startUiThread() throws InterruptedException {
		if (display != null && !display.isDisposed())
			return;
		CountDownLatch ready = new CountDownLatch(1);
		Thread ui = new Thread(() -> {
			try {
				display = Display.getDefault();
			} finally {
				ready.countDown();
			}
			while (!display.isDisposed())
				if (!display.readAndDispatch())
					display.sleep();
		}, "ui");
		ui.setDaemon(true);
		ui.start();
		ready.await();
		if (display == null)
			throw new IllegalStateException("No X display: start Xvfb and set DISPLAY");
	}
}
