package it.ralnelio.cm.bw;

import it.ralnelio.cm.platform.PlatformUtil;
import it.ralnelio.cm.platform.PrintAdditionTask;
import it.ralnelio.cm.platform.WebcamDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.imgscalr.Scalr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal functions for the application browser.
 */
final class BrowserFunctions {

	/**
	 * The logger.
	 */
	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

	/**
	 * Value that represents js undefined value.
	 */
	private static final String JS_UNDEFINED = "undefined";

	/**
	 * Set the title of the application.
	 * 
	 * @param arguments
	 *            where arguments[0] is the title or null for default title
	 * @return the given title
	 */
	static Object setTitle(final Object[] arguments) {
		if (arguments.length == 0) {
			throw new IllegalArgumentException("Missing arguments");
		}
		String title = (String) arguments[0];
		if ((title == null) || (title.isEmpty())) {
			title = App.getName();
		}
		App.getAppWindow().setTitle(title);
		return title;
	}

	/**
	 * Print temp card.
	 * 
	 * @param arguments
	 *            the arguments formed by:
	 *            clubName, clubCode, cardNumber, firstName, lastName
	 * @return the given No. card
	 */
	static Object printCard(final Object[] arguments) {
		if (arguments.length < 5) {
			throw new IllegalArgumentException("Missing arguments");
		}
		String clubName = (String) arguments[0];
		String clubCode = (String) arguments[1];
		String cardNumber = (String) arguments[2];
		String firstName = (String) arguments[3];
		String lastName = (String) arguments[4];
		Print.tempCard(clubName, clubCode,cardNumber, firstName, lastName);
		return cardNumber;
	}

	/**
	 * Print registration.
	 * @param arguments
	 * clubName, logo, clubCode, tournamentName
	 * ,dayName,firstName,lastName,reLabel
	 * ,rbLabel ,buyIn,chips
	 * ,table,seat,printBuffetTicket
	 * ,points
	 * ,credits,isReEntry,isCash
	 * ,cardNumber, footer
	 * , seq, isRemove, jackpots
	 * @return the given No. card
	 */
	static Object printRegistration(final Object[] arguments) {
		if (arguments.length < 20) {
			throw new IllegalArgumentException("Missing arguments");
		}
		String clubName = (String) arguments[0];
		String clubLogo = (String) arguments[1];
		String clubLogoUrl = null;
		if (clubLogo != null && !clubLogo.isEmpty()) {
			clubLogoUrl = BackendURL.getOrigin() + '/' + clubLogo;
		}
		
		String clubCode = (String) arguments[2];
		String tournamentName = (String) arguments[3];
		String dayName = (String) arguments[4];
		String firstName = (String) arguments[5];
		String lastName = (String) arguments[6];
		String reLabel = (String) arguments[7];
		String rbLabel = (String) arguments[8];
		String buyIn = (String) arguments[9];
		String chips = (String) arguments[10];
		Integer table = ((Double) arguments[11]).intValue();
		Integer seat = ((Double) arguments[12]).intValue();
		Boolean printBuffetTicket = (Boolean)arguments[13];
		Integer points = ((Double) arguments[14]).intValue();
		Double credits = (Double)arguments[15];
		Boolean isReEntry = (Boolean)arguments[16];
		Boolean isCash = (Boolean)arguments[17];
		String cardNumber = (String) arguments[18];
		String footer = (String) arguments[19];
		if (JS_UNDEFINED.equals(footer)) {
			footer = null;
		}
		Integer seq = null;
		if (arguments.length > 20) {
			if (arguments[20] instanceof String) {
				seq = (int) Double.parseDouble((String) arguments[20]);
			} else {
				seq = ((Double) arguments[20]).intValue();
			}
		}
		Boolean isRemove = null;
		if (arguments.length > 21) {
			isRemove = (Boolean)arguments[21];
		}

		// Jackpots are separated by backspace characters
		String[] jackpots = null;
		if (arguments.length > 22) {
			String all = (String) arguments[22];
			if (all != null && !all.isEmpty()) {
				jackpots = all.split("\b");
			}
		}

		Print.registration(clubName, clubLogoUrl, clubCode,tournamentName,dayName,
					   firstName,lastName,reLabel,rbLabel, buyIn,chips,
					   table,seat,printBuffetTicket,points,credits,isReEntry,isCash,
					   isRemove,cardNumber,seq,footer, jackpots);
		return cardNumber;
	}
	
	/**
	 * Print bought credits.
	 * @param arguments
	 * clubName, logo, cardNumber
	 * ,firstName,lastName,totalCredits, changedCredits
	 * ,isRemove, printCopy
	 * @return the given No. card
	 */
	static Object printBoughtCredits(final Object[] arguments) {
		if (arguments.length < 7) {
			throw new IllegalArgumentException("Missing arguments");
		}
		String clubName = (String) arguments[0];
		String clubLogo = (String) arguments[1];
		String clubLogoUrl = null;
		if (clubLogo != null && !clubLogo.isEmpty()) {
			clubLogoUrl = BackendURL.getOrigin() + '/' + clubLogo;
		}
		
		String cardNumber = (String) arguments[2];
		String firstName = (String) arguments[3];
		String lastName = (String) arguments[4];
		Double totalCredits = (Double)arguments[5];
		Double changedCredits = (Double)arguments[6];
		
		boolean isRemove = false;
		if (arguments.length > 7) {
			isRemove = (Boolean) arguments[7];
		}
		boolean printCopy = false;
		if (arguments.length > 8) {
			printCopy = (Boolean) arguments[8];
		}

		Print.boughtCredits(clubName, clubLogoUrl, cardNumber, firstName, lastName,
				totalCredits, changedCredits, isRemove, printCopy);
		return cardNumber;
	}

	/**
	 * Print addition ticket.
	 * @param arguments
	 * clubName, logo, tournamentName, dayName
	 * ,firstName,lastName, regId
	 * ,type, number,
	 * dcLabel, rbLabel, aoLabel,
	 * table, seat, cardNumber,
	 * buyIn,chips,footer, printCopy, isRemove
	 * @return the given No. card
	 */
	static Object printAddition(final Object[] arguments) {
		if (arguments.length < 17) {
			throw new IllegalArgumentException("Missing arguments");
		}
		String clubName = (String) arguments[0];
		String clubLogo = (String) arguments[1];
		String clubLogoUrl = null;
		if (clubLogo != null && !clubLogo.isEmpty()) {
			clubLogoUrl = BackendURL.getOrigin() + '/' + clubLogo;
		}

		String tournamentName = (String) arguments[2];
		String dayName = (String) arguments[3];
		String firstName = (String) arguments[4];
		String lastName = (String) arguments[5];
		Long regId = ((Double) arguments[6]).longValue();
		PrintAdditionTask.Type type = PrintAdditionTask.Type.valueOf((String) arguments[7]);
		Integer number = ((Double) arguments[8]).intValue();
		String dcLabel = (String) arguments[9];
		String rbLabel = (String) arguments[10];
		String aoLabel = (String) arguments[11];
		Integer table = null;
		Integer seat = null;
		if (arguments.length >= 18
				&& arguments[12] != null && arguments[13] != null) {
			table = ((Double) arguments[12]).intValue();
			seat = ((Double) arguments[13]).intValue();
		}
		String cardNumber = (String) arguments[14];
		String buyIn = (String) arguments[15];
		String chips = (String) arguments[16];
		String footer = null;
		if (arguments.length > 17) {
			footer = (String) arguments[17];
		}
		if (JS_UNDEFINED.equals(footer)) {
			footer = null;
		}
		
		boolean printCopy = false;
		if (arguments.length > 18) {
			printCopy = (Boolean) arguments[18];
		}
		boolean isRemove = false;
		if (arguments.length > 19) {
			isRemove = (Boolean) arguments[19];
		}
	
		Print.addition(clubName,clubLogoUrl,tournamentName,dayName,firstName,
				lastName,regId,type,number,dcLabel,rbLabel,aoLabel,table,
				seat,cardNumber,buyIn,chips,footer,isRemove,printCopy);
		return cardNumber;
	}

	/**
	 * Print ticket.
	 * 
	 * @param arguments
	 *            the arguments formed by:
	 *            clubName, club logo, tournamentName, cardNumber, firstName,
	 *            lastName, value
	 * @return the given No. card
	 */
	static Object printTicket(final Object[] arguments) {
		if (arguments.length < 7) {
			throw new IllegalArgumentException("Missing arguments");
		}
		String clubName = (String) arguments[0];
		String clubLogo = (String) arguments[1];
		String clubLogoUrl = null;
		if (clubLogo != null && !clubLogo.isEmpty()) {
			clubLogoUrl = BackendURL.getOrigin() + '/' + clubLogo;
		}
		String tournamentName = (String) arguments[2];
		String cardNumber = (String) arguments[3];
		String firstName = (String) arguments[4];
		String lastName = (String) arguments[5];
		String value = (String) arguments[6];
		Print.ticket(clubName, clubLogoUrl, tournamentName, cardNumber, firstName,
				lastName, value);
		return cardNumber;
	}

	/**
	 * Open the snapshot dialog.
	 * 
	 * @param shell the shell to use for the dialog.
	 * @param arguments
	 *            the upload path
	 * @return the dialog result or empty string
	 */
	static Object snapshot(final Shell shell, final Object[] arguments) {
		if (arguments.length < 1) {
			throw new IllegalArgumentException("Missing player ID");
		}
		String path = arguments[0].toString();
		Settings settings;
		try {
			settings = new Settings();
		} catch (Exception ex) {
			logger.error("Error loading settings.", ex);
			return "";
		}
		WebcamDialog dlg = new WebcamDialog(shell, App.getIcon(),
				settings.getWebcamName(), BackendURL.getOrigin() + path);
		return dlg.open();
	}

	/**
	 * Open the document file dialog.
	 * 
	 * @param shell the shell to use for the dialog.
	 * @param arguments
	 *            save flag, file name
	 * @return the selected file URI or empty string
	 */
	static Object documentSelect(final Shell shell, final Object[] arguments) {
		boolean save = arguments.length > 0 && Boolean.parseBoolean(arguments[0].toString());
		String fileName;
		if (arguments.length > 1 && arguments[1] != null) {
			fileName = arguments[1].toString();
		} else {
			fileName = App.getString("fileDialog.defaultWordFile");
		}
		FileDialog dialog = new FileDialog(shell, save ? SWT.SAVE : SWT.OPEN);
		dialog.setFilterNames(new String[] {App.getString("fileDialog.filter.word")});
		dialog.setFilterExtensions(new String[] {App.getString("fileDialog.ext.word")});
		dialog.setFileName(fileName);
		String fileAbsPath = dialog.open();
		// If the select file is loaded, check if the file length if less than the max upload size
		if (!save && fileAbsPath != null && !fileAbsPath.isEmpty()) {
			File file;
			try {
				file = BrowserUtil.getFileAndCheckLength(fileAbsPath,
						Integer.parseInt(App.getString("app.maxUploadSize")));
			} catch (FileNotFoundException ex) {
				logger.warn("File not found.", ex);
				return "";
			}
			if (file != null) {
				return file.toURI().toASCIIString();
			}
			return "";
		}
		return fileAbsPath != null ? new File(fileAbsPath).toURI().toASCIIString() : "";
	}

	/**
	 * Open the workbook file dialog.
	 * 
	 * @param shell the shell to use for the dialog.
	 * @param useCsvFormat true for CSV files, false for Excel files
	 * @param arguments
	 *            save flag, file name
	 * @return the selected file URI or empty string
	 */
	static Object workbookSelect(final Shell shell, final boolean useCsvFormat, final Object[] arguments) {
		boolean save = arguments.length > 0 && Boolean.parseBoolean(arguments[0].toString());
		String fileName;
		if (arguments.length > 1 && arguments[1] != null) {
			fileName = arguments[1].toString();
		} else {
			fileName = App.getString(useCsvFormat ? "fileDialog.defaultCsvFile" : "fileDialog.defaultExcelFile");
		}
		FileDialog dialog = new FileDialog(shell, save ? SWT.SAVE : SWT.OPEN);
		dialog.setFilterNames(new String[] {
				App.getString(useCsvFormat ? "fileDialog.filter.csv" : "fileDialog.filter.excel") });
		dialog.setFilterExtensions(new String[] {
				App.getString(useCsvFormat ? "fileDialog.ext.csv" : "fileDialog.ext.excel") });
		dialog.setFileName(fileName);
		String fileAbsPath = dialog.open();
		// If the select file is loaded, check if the file length if less than the max upload size
		if (!save && fileAbsPath != null && !fileAbsPath.isEmpty()) {
			File file;
			try {
				file = BrowserUtil.getFileAndCheckLength(fileAbsPath,
						Integer.parseInt(App.getString("app.maxUploadSize")));
			} catch (FileNotFoundException ex) {
				logger.warn("File not found.", ex);
				return "";
			}
			if (file != null) {
				return file.toURI().toASCIIString();
			}
			return "";
		}
		return fileAbsPath != null ? new File(fileAbsPath).toURI().toASCIIString() : "";
	}

	/**
	 * Opens the excel upload dialog and uploads the file in background.
	 * 
	 * @param shell the shell to use for the dialog.
	 * @param arguments
	 *            path and the save callback element ID, the callback
	 * @return the selected file URI or empty string
	 */
	static Object excelUpload(final Shell shell, final Object[] arguments) {
		if (arguments.length < 3) {
			throw new IllegalArgumentException("Missing destination path");
		}
		String path = arguments[0].toString();
		final String elementId = arguments[1].toString();
		final String callback = arguments[2].toString();
		FileDialog dialog = new FileDialog (shell, SWT.OPEN);
		dialog.setFilterNames(new String[] {App.getString("fileDialog.filter.excel")});
		dialog.setFilterExtensions(new String[] {App.getString("fileDialog.ext.excel")});
		String fileAbsPath = dialog.open();
		if (fileAbsPath != null && !fileAbsPath.isEmpty()) {
			File file;
			try {
				file = BrowserUtil.getFileAndCheckLength(fileAbsPath,
						Integer.parseInt(App.getString("app.maxUploadSize")));
			} catch (FileNotFoundException ex) {
				logger.warn("File not found.", ex);
				return "";
			}
			if (file != null) {
				new Thread(() -> {
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(file);
					} catch (FileNotFoundException ex) {
						logger.warn("Error reading input file.", ex);
						if (elementId != null && callback != null) {
							App.getAppWindow().getBrowserManager().execute(String.format("ClubMan.browserCallback('%s','%s','');",
								elementId, callback));
						}
						return;
					}
					String result =
							PlatformUtil.uploadFileTo(BackendURL.getOrigin() + path, file.getName(), fis);
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							logger.info(null, e);
						}
					}
					if (elementId != null && callback != null) {
						App.getAppWindow().getBrowserManager().execute(String.format("ClubMan.browserCallback('%s','%s','%s');",
							elementId, callback, escapeJs(result)));
					}
				}).start();
				return file.toURI().toASCIIString();
			}
			return "";
		}
		return fileAbsPath != null ? new File(fileAbsPath).toURI().toASCIIString() : "";
	}

	/**
	 * Escapes a value for use inside a single-quoted JavaScript string.
	 * 
	 * @param value the value, may be null
	 * @return the escaped value, or null if the value is null
	 */
	private static String escapeJs(final String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\r", "\\r").replace("\n", "\\n");
	}

	/**
	 * Opens the file dialog and upload the selected file.
	 * 
	 * @param shell the shell to use for the dialog.
	 * @param arguments
	 *            path
	 * @return the upload result or empty string
	 */
	static Object fileUpload(final Shell shell, final Object[] arguments) {
		if (arguments.length < 1) {
			throw new IllegalArgumentException("Missing destination path");
		}
		String path = arguments[0].toString();
		FileDialog dialog = new FileDialog (shell, SWT.OPEN);
		dialog.setFilterNames(new String[] {App.getString("fileDialog.filter.all")});
		if (System.getProperty("os.name").toLowerCase().contains("windows")) {
			dialog.setFilterExtensions(new String[] {App.getString("fileDialog.ext.all.win")});
		} else {
			dialog.setFilterExtensions(new String[] {App.getString("fileDialog.ext.all")});
		}
		String fileAbsPath = dialog.open();
		if (fileAbsPath != null && !fileAbsPath.isEmpty()) {
			File file;
			try {
				file = BrowserUtil.getFileAndCheckLength(fileAbsPath,
						Integer.parseInt(App.getString("app.attachmentMaxUploadSize")));
			} catch (FileNotFoundException ex) {
				logger.warn("File not found.", ex);
				return "";
			}
			if (file != null) {
				FileInputStream fis;
				try {
					fis = new FileInputStream(file);
				} catch (FileNotFoundException ex) {
					logger.warn("Error reading input file.", ex);
					return "";
				}
				String result =
						PlatformUtil.uploadFileTo(BackendURL.getOrigin() + path, file.getName(), fis);
				try {
					fis.close();
				} catch (IOException e) {
					logger.info(null, e);
				}
				return result;
			}
		}
		return "";
	}
	
	/**
	 * Opens the file dialog and upload the selected picture.
	 * If the picture is larger than the maximum size it is auto scaled.
	 * It uses the app.maxPictureSize property to get maximum image size.
	 * 
	 * @param shell the shell to use for the dialog.
	 * @param arguments
	 *            path
	 * @return the upload result or empty string
	 */
	static Object pictureUpload(final Shell shell, final Object[] arguments) {
		if (arguments.length < 1) {
			throw new IllegalArgumentException("Missing destination path");
		}
		String path = arguments[0].toString();
		FileDialog dialog = new FileDialog (shell, SWT.OPEN);
		String[] filterNames = new String[] {
				App.getString("fileDialog.filter.images"),
				App.getString("fileDialog.filter.all")
		};
		String[] filterExtensions = new String[] {
				App.getString("fileDialog.ext.images"),
				App.getString("fileDialog.ext.all")
		};
		if (System.getProperty("os.name").toLowerCase().contains("windows")) {
			filterExtensions = new String[] {
					App.getString("fileDialog.ext.images"),
					App.getString("fileDialog.ext.all.win")
			};
		}
		dialog.setFilterNames(filterNames);
		dialog.setFilterExtensions(filterExtensions);
		String fileAbsPath = dialog.open();
		
		if (fileAbsPath != null && !fileAbsPath.isEmpty()) {
			File file;
			try {
				file = BrowserUtil.getFileAndCheckLength(fileAbsPath,
						Integer.parseInt(App.getString("app.maxUploadSize")));
			} catch (FileNotFoundException ex) {
				logger.warn("File not found.", ex);
				return "";
			}
			if (file != null) {
				BufferedImage bufferedImage;
				try {
					bufferedImage = BrowserUtil.toBufferedImage(file);
				} catch (IllegalStateException ex) {
					logger.warn("Unsupported image type.", ex);
					Display.getDefault().asyncExec(() -> BrowserUtil.showError("dlg.error.unsupportedImageType"));
					return "";
				} catch (IOException ex) {
					logger.warn("Error reading input file.", ex);
					return "";
				}
				if (bufferedImage == null) {
					logger.warn("Error reading input file {}.", fileAbsPath);
					return "";
				}
				int pictureSize = Integer.parseInt(App.getString("app.maxPictureSize"));
				if (bufferedImage.getWidth() > pictureSize
						|| bufferedImage.getHeight() > pictureSize) {
					bufferedImage = PlatformUtil.toScaledSquare(
							bufferedImage, pictureSize);
				}
				return PlatformUtil.uploadImageTo(
						BackendURL.getOrigin() + path, bufferedImage, "png");
			}
		}
		return "";
	}

	/**
	 * Opens the file dialog and upload the selected image.
	 * If the picture is larger than the maximum size it is auto scaled.
	 * 
	 * @param shell the shell to use for the dialog.
	 * @param arguments
	 *            path, maxWidth, maxHeight
	 * @return the upload result or empty string
	 */
	static Object imageUpload(final Shell shell, final Object[] arguments) {
		if (arguments.length < 3) {
			throw new IllegalArgumentException("Missing arguments");
		}
		String path = arguments[0].toString();
		int maxWidth = (int) Double.parseDouble(arguments[1].toString());
		int maxHeight = (int) Double.parseDouble(arguments[2].toString());
		FileDialog dialog = new FileDialog (shell, SWT.OPEN);
		String[] filterNames = new String[] {
				App.getString("fileDialog.filter.images"),
				App.getString("fileDialog.filter.all")
		};
		String[] filterExtensions = new String[] {
				App.getString("fileDialog.ext.images"),
				App.getString("fileDialog.ext.all")
		};
		if (System.getProperty("os.name").toLowerCase().contains("windows")) {
			filterExtensions = new String[] {
					App.getString("fileDialog.ext.images"),
					App.getString("fileDialog.ext.all.win")
			};
		}
		dialog.setFilterNames(filterNames);
		dialog.setFilterExtensions(filterExtensions);
		String fileAbsPath = dialog.open();
		
		if (fileAbsPath != null && !fileAbsPath.isEmpty()) {
			File file;
			try {
				file = BrowserUtil.getFileAndCheckLength(fileAbsPath,
						Integer.parseInt(App.getString("app.maxUploadSize")));
			} catch (FileNotFoundException ex) {
				logger.warn("File not found.", ex);
				return "";
			}
			if (file != null) {
				BufferedImage bufferedImage;
				try {
					bufferedImage = BrowserUtil.toBufferedImage(file);
				} catch (IllegalStateException ex) {
					logger.warn("Unsupported image type.", ex);
					Display.getDefault().asyncExec(() -> BrowserUtil.showError("dlg.error.unsupportedImageType"));
					return "";
				} catch (IOException ex) {
					logger.warn("Error reading input file.", ex);
					return "";
				}
				if (bufferedImage == null) {
					logger.warn("Error reading input file {}.", fileAbsPath);
					return "";
				}
				if (bufferedImage.getHeight() > maxHeight) {
					bufferedImage = Scalr.resize(bufferedImage,
							Scalr.Method.QUALITY, Scalr.Mode.FIT_TO_HEIGHT,
							bufferedImage.getWidth(), maxHeight);
				}
				if (bufferedImage.getWidth() > maxWidth) {
					bufferedImage = Scalr.resize(bufferedImage,
							Scalr.Method.QUALITY, Scalr.Mode.FIT_TO_WIDTH,
							maxWidth, bufferedImage.getHeight());
				}
				return PlatformUtil.uploadImageTo(
						BackendURL.getOrigin() + path, bufferedImage, "png");
			}
		}
		return "";
	}
	
	/**
	 * Opens the file dialog and upload the selected audio file.
	 * 
	 * @param shell the shell to use for the dialog.
	 * @param arguments
	 *            path
	 * @return the upload result or empty string
	 */
	static Object audioUpload(final Shell shell, final Object[] arguments) {
		if (arguments.length < 1) {
			throw new IllegalArgumentException("Missing destination path");
		}
		String path = arguments[0].toString();
		FileDialog dialog = new FileDialog (shell, SWT.OPEN);
		String[] filterNames = new String[] {
				App.getString("fileDialog.filter.audio"),
				App.getString("fileDialog.filter.all")
		};
		String[] filterExtensions = new String[] {
				App.getString("fileDialog.ext.audio"),
				App.getString("fileDialog.ext.all")
		};
		if (System.getProperty("os.name").toLowerCase().contains("windows")) {
			filterExtensions = new String[] {
					App.getString("fileDialog.ext.audio"),
					App.getString("fileDialog.ext.all.win")
			};
		}
		dialog.setFilterNames(filterNames);
		dialog.setFilterExtensions(filterExtensions);
		String fileAbsPath = dialog.open();
		if (fileAbsPath != null && !fileAbsPath.isEmpty()) {
			File file;
			try {
				file = BrowserUtil.getFileAndCheckLength(fileAbsPath,
						Integer.parseInt(App.getString("app.maxUploadSize")));
			} catch (FileNotFoundException ex) {
				logger.warn("File not found.", ex);
				return "";
			}
			if (file != null) {
				FileInputStream fis;
				try {
					fis = new FileInputStream(file);
				} catch (FileNotFoundException ex) {
					logger.warn("Error reading input file.", ex);
					return "";
				}
				String result =
						PlatformUtil.uploadFileTo(BackendURL.getOrigin() + path, file.getName(), fis);
				try {
					fis.close();
				} catch (IOException e) {
					logger.info(null, e);
				}
				return result;
			}
		}
		return "";
	}

	/**
	 * Open a website.
	 * 
	 * @param arguments
	 *            where arguments[0] is the website relative path
	 * @return the concatenation of the base URL and the given path
	 */
	static Object openUrl(final Object[] arguments) {
		if (arguments.length < 1) {
			throw new IllegalArgumentException("Missing destination path");
		}
		String url = BackendURL.getOrigin() + arguments[0].toString();
		Program.launch(url);
		return url;
	}

	/**
	 * Open a website.
	 * 
	 * @param arguments
	 *            where arguments[0] is the website URL
	 * @return the given URL
	 */
	static Object openWindow(final Object[] arguments) {
		if (arguments.length < 1) {
			throw new IllegalArgumentException("Missing destination URL");
		}
		String url = arguments[0].toString();
		if (!isWebUrl(url)) {
			throw new IllegalArgumentException("Unsupported URL scheme");
		}
		Program.launch(url);
		return url;
	}

	/**
	 * Checks whether the given value is an http or https URL.
	 * 
	 * @param url the value to check
	 * @return true if the value starts with an http or https scheme
	 */
	private static boolean isWebUrl(final String url) {
		String lower = url.trim().toLowerCase(Locale.ROOT);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}
}
