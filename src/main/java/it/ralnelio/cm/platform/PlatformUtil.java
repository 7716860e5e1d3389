package it.ralnelio.cm.platform;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.StreamDataBodyPart;
import com.sun.jersey.multipart.impl.MultiPartWriter;

import it.ralnelio.cm.data.Language;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.ws.rs.core.MediaType;

import org.imgscalr.Scalr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers shared by the desktop programs and the server: the "platform" strings, folders, files,
 * network, uploads and images.
 */
public final class PlatformUtil
{
    private static final Logger         logger        = LoggerFactory.getLogger("CLUBMANAGER");

    private static final String         BUNDLE_NAME   = "platform";

    private static final Pattern        IMAGE_PATTERN = Pattern.compile("(?i).+\\.(png|jpe?g|gif|bmp)");

    private static final Random         random        = new SecureRandom();

    private static ResourceBundle       bundle;

    private static Client               client;

    private PlatformUtil()
    {
    }

    /* Strings */

    /**
     * A text of the "platform" bundle in the default locale. MessageFormat rules apply: a literal
     * apostrophe must be doubled.
     */
    public static synchronized String getString(final String key, final Object... params)
    {
        if (bundle == null)
        {
            bundle = ResourceBundle.getBundle(BUNDLE_NAME);
        }
        return MessageFormat.format(bundle.getString(key), params);
    }

    /**
     * Makes the next getString follow the current default locale.
     */
    public static synchronized void reloadLocale()
    {
        bundle = null;
    }

    /* Folders */

    /**
     * @return the folder of the jar that holds the class, or its classes folder
     */
    public static Path getHomeDirPath(final Class<?> cls) throws URISyntaxException
    {
        final Path path = Paths.get(cls.getProtectionDomain().getCodeSource().getLocation().toURI());
        return Files.isDirectory(path) ? path : path.getParent();
    }

    /**
     * @return the club manager's data folder in the user's roaming application data
     */
    public static Path getRoamingAppDataDirPath()
    {
        return getRoamingDirPath().resolve(getString("app.id"));
    }

    /**
     * @return the data folder of one kind of program (as "club", "cashdesk"), beside the club
     *         manager's own
     */
    public static Path getRoamingAppDataDirPath(final String name)
    {
        return getRoamingDirPath().resolve(getString("app.id") + "-" + name);
    }

    /**
     * @return the user's local (not roaming) application data folder
     */
    public static Path getUserDataDirPath()
    {
        final String localAppData = System.getenv("LOCALAPPDATA");
        if (isWindows() && localAppData != null)
        {
            return Paths.get(localAppData);
        }
        final String dataHome = System.getenv("XDG_DATA_HOME");
        return dataHome != null ? Paths.get(dataHome) : Paths.get(System.getProperty("user.home"), ".local", "share");
    }

    public static Path getLogsDirPath()
    {
        return getUserDataDirPath().resolve(getString("app.id")).resolve("logs");
    }

    /**
     * Finds the file of a properties bundle for the default locale (as "changelog_it.properties"),
     * in the class's home folder, the working folder or the class path.
     *
     * @return the file found, or the home folder's default file (that may not exist)
     */
    public static Path getResourceBundleFilePath(final Class<?> cls, final String baseName) throws URISyntaxException
    {
        final String base = baseName.endsWith(".properties") ? baseName.substring(0, baseName.length() - 11) : baseName;
        final ResourceBundle.Control control = ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES);
        for (final Locale locale : control.getCandidateLocales(base, Locale.getDefault()))
        {
            final String name = control.toBundleName(base, locale) + ".properties";
            final URL url = findResource(cls, name);
            if (url != null && "file".equals(url.getProtocol()))
            {
                return Paths.get(url.toURI());
            }
        }
        return getHomeDirPath(cls).resolve(base + ".properties");
    }

    /* Resources (a file in the working or home folder, else the class path) */

    public static boolean resourceExists(final Class<?> cls, final String name)
    {
        return findResource(cls, name) != null;
    }

    public static void extractResourceTo(final Class<?> cls, final String name, final Path target) throws IOException
    {
        final URL url = findResource(cls, name);
        if (url == null)
        {
            throw new IOException("Resource not found: " + name);
        }
        if (target.getParent() != null)
        {
            Files.createDirectories(target.getParent());
        }
        try (InputStream in = url.openStream())
        {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static URL findResource(final Class<?> cls, final String name)
    {
        try
        {
            for (final Path dir : new Path[] { Paths.get(""), getHomeDirPath(cls) })
            {
                final Path file = dir.resolve(name);
                if (Files.isRegularFile(file))
                {
                    return file.toUri().toURL();
                }
            }
        }
        catch (final IOException | URISyntaxException | RuntimeException ex)
        {
            logger.debug("Resource {}: {}", name, ex.toString());
        }
        return cls.getClassLoader().getResource(name);
    }

    public static boolean isDirEmpty(final Path dir)
    {
        if (!Files.isDirectory(dir))
        {
            return true;
        }
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir))
        {
            return !entries.iterator().hasNext();
        }
        catch (final IOException ex)
        {
            logger.warn("Cannot read folder {}: {}", dir, ex.getMessage());
            return false;
        }
    }

    public static Random getRandom()
    {
        return random;
    }

    /* Files */

    public static void deleteFile(final Path file)
    {
        try
        {
            Files.deleteIfExists(file);
        }
        catch (final IOException ex)
        {
            logger.warn("Cannot delete file {}: {}", file, ex.getMessage());
        }
    }

    /**
     * Deletes a folder with all its content; a missing folder is left alone.
     */
    public static void deleteDir(final Path dir)
    {
        if (!Files.isDirectory(dir))
        {
            return;
        }
        try (Stream<Path> paths = Files.walk(dir))
        {
            paths.sorted(Comparator.reverseOrder()).forEach(PlatformUtil::deleteFile);
        }
        catch (final IOException ex)
        {
            logger.warn("Cannot delete folder {}: {}", dir, ex.getMessage());
        }
    }

    /**
     * Copies a folder's content into another one, replacing files of the same name; a missing
     * source copies nothing.
     */
    public static void copyDir(final Path source, final Path target)
    {
        if (!Files.isDirectory(source))
        {
            return;
        }
        try (Stream<Path> paths = Files.walk(source))
        {
            for (final Path path : (Iterable<Path>) paths::iterator)
            {
                final Path dest = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path))
                {
                    Files.createDirectories(dest);
                }
                else
                {
                    Files.copy(path, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        catch (final IOException ex)
        {
            logger.warn("Cannot copy folder {} to {}: {}", source, target, ex.getMessage());
        }
    }

    /**
     * Copies a file, creating the target's folders and replacing it.
     *
     * @return true when copied
     */
    public static boolean copyFile(final File source, final File target)
    {
        try
        {
            if (target.getParentFile() != null)
            {
                Files.createDirectories(target.getParentFile().toPath());
            }
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        }
        catch (final IOException ex)
        {
            logger.warn("Cannot copy file {} to {}: {}", source, target, ex.getMessage());
            return false;
        }
    }

    /**
     * Copies the file at the relative path from one folder to the same relative path in another.
     */
    public static boolean copyFile(final String sourceDir, final String targetDir, final String relativePath)
    {
        return copyFile(Paths.get(sourceDir, relativePath).toFile(), Paths.get(targetDir, relativePath).toFile());
    }

    /**
     * Writes the stream to the file (its name may hold sub-folders) and closes the stream.
     *
     * @return the file, null on failure
     */
    public static File saveToFileAndCloseStream(final InputStream in, final String dir, final String fileName)
    {
        final Path target = Paths.get(dir, fileName);
        try (InputStream input = in)
        {
            Files.createDirectories(target.getParent());
            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
            return target.toFile();
        }
        catch (final IOException ex)
        {
            logger.warn("Cannot save file {}: {}", target, ex.getMessage());
            return null;
        }
    }

    /**
     * @return the files of a folder (not its sub-folders), empty when the folder is missing
     */
    public static List<Path> listFiles(final Path dir)
    {
        final List<Path> result = new ArrayList<>();
        for (final File file : list(dir, File::isFile))
        {
            result.add(file.toPath());
        }
        return result;
    }

    /**
     * @return the files of a folder whose names match the regular expression, in the comparator's
     *         order
     */
    public static List<File> listFiles(final Path dir, final String regex, final Comparator<File> comparator)
    {
        final Pattern pattern = Pattern.compile(regex);
        final List<File> result = list(dir, f -> f.isFile() && pattern.matcher(f.getName()).matches());
        result.sort(comparator);
        return result;
    }

    public static List<File> listSubDirs(final Path dir)
    {
        return list(dir, File::isDirectory);
    }

    public static List<File> listImages(final Path dir)
    {
        return list(dir, f -> f.isFile() && IMAGE_PATTERN.matcher(f.getName()).matches());
    }

    private static List<File> list(final Path dir, final Predicate<File> filter)
    {
        final List<File> result = new ArrayList<>();
        final File[] files = dir.toFile().listFiles();
        if (files != null)
        {
            for (final File file : files)
            {
                if (filter.test(file))
                {
                    result.add(file);
                }
            }
        }
        result.sort(Comparator.comparing(File::getName));
        return result;
    }

    /* Network */

    /**
     * @return the first IPv4 address of this machine on a local network, else the loopback one
     */
    public static String getIpAddress()
    {
        try
        {
            for (final NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual())
                {
                    continue;
                }
                for (final InetAddress address : Collections.list(ni.getInetAddresses()))
                {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress())
                    {
                        return address.getHostAddress();
                    }
                }
            }
        }
        catch (final SocketException ex)
        {
            logger.warn("Cannot list network interfaces: {}", ex.getMessage());
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    public static boolean portIsAvailable(final int port)
    {
        try (ServerSocket socket = new ServerSocket(port))
        {
            socket.setReuseAddress(true);
            return true;
        }
        catch (final IOException ex)
        {
            return false;
        }
    }

    /**
     * Asks the server at origin (as "http://host:port") for the club's language.
     *
     * @return the server's language, the system's when the server does not answer
     */
    public static Language loadServerLanguage(final String origin)
    {
        try
        {
            final String tag = getClient().resource(origin + "/api/v2/lang").accept(MediaType.APPLICATION_JSON_TYPE)
                    .get(String.class);
            return Language.fromLanguageTag(tag.replace("\"", "").trim());
        }
        catch (final RuntimeException ex)
        {
            logger.warn("Cannot load the server language: {}", ex.getMessage());
            return Language.fromSystemLanguage();
        }
    }

    /**
     * Posts the stream as the multipart field "file", and the file name's extension as the field
     * "extension" (the media uploads name the stored file with it).
     *
     * @return the server's answer, "" on failure
     */
    public static String uploadFileTo(final String url, final String fileName, final InputStream in)
    {
        try (FormDataMultiPart form = new FormDataMultiPart())
        {
            form.bodyPart(new StreamDataBodyPart("file", in, fileName));
            form.field("extension", fileName.substring(fileName.lastIndexOf('.') + 1));
            return getClient().resource(url).type(MediaType.MULTIPART_FORM_DATA_TYPE).post(String.class, form);
        }
        catch (final IOException | RuntimeException ex)
        {
            logger.warn("Upload to {} failed: {}", url, ex.getMessage());
            return "";
        }
    }

    /**
     * Posts the image, written in the format (as "png"), as the multipart field "file".
     *
     * @return the server's answer, "" on failure
     */
    public static String uploadImageTo(final String url, final BufferedImage image, final String format)
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            if (!ImageIO.write(image, format, out))
            {
                logger.warn("Cannot write image as {}", format);
                return "";
            }
        }
        catch (final IOException ex)
        {
            logger.warn("Cannot write image: {}", ex.getMessage());
            return "";
        }
        return uploadFileTo(url, "image." + format, new ByteArrayInputStream(out.toByteArray()));
    }

    private static synchronized Client getClient()
    {
        if (client == null)
        {
            final ClientConfig config = new DefaultClientConfig();
            config.getClasses().add(MultiPartWriter.class);
            client = Client.create(config);
        }
        return client;
    }

    /* Images */

    public static BufferedImage generateQr(final String text, final int size) throws WriterException
    {
        final Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 0);
        return MatrixToImageWriter.toBufferedImage(new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints));
    }

    /**
     * A Code 128 barcode of the text, at least width x height pixels.
     *
     * @param margin whether to keep the quiet zones left and right
     */
    public static BufferedImage generateBarcode(final String text, final int width, final int height, final boolean margin)
            throws WriterException
    {
        final Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        if (!margin)
        {
            hints.put(EncodeHintType.MARGIN, 0);
        }
        return MatrixToImageWriter.toBufferedImage(new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, width, height, hints));
    }

    /**
     * Crops the middle square of the image and scales it to size x size.
     */
    public static BufferedImage toScaledSquare(final BufferedImage image, final int size)
    {
        final int side = Math.min(image.getWidth(), image.getHeight());
        final BufferedImage square = Scalr.crop(image, (image.getWidth() - side) / 2, (image.getHeight() - side) / 2, side, side);
        return Scalr.resize(square, Scalr.Method.QUALITY, Scalr.Mode.FIT_EXACT, size, size);
    }

    private static boolean isWindows()
    {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    private static Path getRoamingDirPath()
    {
        final String appData = System.getenv("APPDATA");
        if (isWindows() && appData != null)
        {
            return Paths.get(appData);
        }
        final String configHome = System.getenv("XDG_CONFIG_HOME");
        return configHome != null ? Paths.get(configHome) : Paths.get(System.getProperty("user.home"), ".config");
    }
}
