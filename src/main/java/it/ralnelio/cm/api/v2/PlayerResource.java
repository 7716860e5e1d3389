/*
 * Serves player management as JSON and plain-text endpoints under /v2/players, mostly by
 * delegating to PlayerService and, after writes, calling RemoteService to push the change. Files
 * live in three directories read from system properties. Pictures and attachments for a player not
 * yet saved are first written to the temporary directory. The put handler then moves them into the
 * picture and attachment directories, keyed by the saved id. For a new player the client uploads
 * with a tmpid, then calls put with that same tmpid and a CM-Attachments header naming the files
 * to keep. isInsideDir screens paths built from client-supplied names before many file operations.
 */
package it.ralnelio.cm.api.v2;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;

import it.ralnelio.cm.data.Club;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.data.SearchOptions;
import it.ralnelio.cm.data.SearchResult;
import it.ralnelio.cm.exception.CardAlreadyExistsException;
import it.ralnelio.cm.exception.DemoException;
import it.ralnelio.cm.exception.FileAccessException;
import it.ralnelio.cm.exception.SaveFileException;
import it.ralnelio.cm.exception.TaxCodeNotValidException;
import it.ralnelio.cm.papermessages.PaperMessages;
import it.ralnelio.cm.platform.ClubService;
import it.ralnelio.cm.platform.PlatformUtil;
import it.ralnelio.cm.remote.RemoteService;
import it.ralnelio.cm.service.PlayerService;
import it.ralnelio.cm.to.AttachmentTO;
import it.ralnelio.cm.to.MappingTO;
import it.ralnelio.cm.to.RequiredPersonalDataTO;
import it.ralnelio.cm.util.ServiceUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.apache.poi.ss.usermodel.Sheet;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

@Component
@Path("/v2/players")
public class PlayerResource {
    /**
     * Uses one shared logger name rather than the class name, so this class logs together with
     * other loggers of that name.
     */
    private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

    /**
     * The three directories below are injected from JVM system properties, not from application
     * configuration files.
     */
    @Value("#{systemProperties.cm_attachments_dir}") private String attachmentDirPath;
    @Value("#{systemProperties.cm_picture_dir}") private String pictureDirPath;
    @Value("#{systemProperties.cm_temp_dir}") private String tmpDirPath;

    @Autowired private ClubService clubService;
    @Autowired private PlayerService playerService;
    @Autowired private RemoteService remoteService;
    @Autowired private PaperMessages paperMessages;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Page<Player> getAll(@QueryParam("by_points") @DefaultValue("false") final boolean sortByPoints, @QueryParam("page") @DefaultValue("0") final int page, @QueryParam("size") @DefaultValue("20") final int size) {
        // page and size default to 0 and 20 and go to the service unchanged.
        return playerService.getAll(sortByPoints, page, size);
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Page<SearchResult> search(final SearchOptions options, @QueryParam("orderBy") @DefaultValue("lastName") final String orderProp, @QueryParam("asc") @DefaultValue("true") final boolean orderAsc, @QueryParam("page") @DefaultValue("0") final int pageNum, @QueryParam("size") @DefaultValue("20") final int pageSize) {
        // A request with no body fails here with a NullPointerException before any query runs.
        Preconditions.checkNotNull(options);

        // The sort comes from ServiceUtil.playerSort on orderBy (default lastName) and asc.
        // pageNum is Spring Data's zero-based index, so page=0 is the first page.
        Page<SearchResult> page = playerService.search(options, new PageRequest(pageNum, pageSize, ServiceUtil.playerSort(orderProp, orderAsc)));
        Club club = clubService.checkExpirationDateAndGet();
        // The club's expiration date is applied only when it has one. Each player inside the
        // returned page is adjusted in place, so the adjusted values are the ones serialized.
        if (club.getExpirationDate() != null) {
            for (SearchResult res : page.getContent()) {
                ServiceUtil.fixExpirationDate(club, res.getPlayer());
            }
        }

        return page;
    }

    @GET
    @Path("card/{card}")
    @Produces(MediaType.APPLICATION_JSON)
    public Player getByClubCard(@PathParam("card") final String clubCard) {
        return playerService.getByClubCard(clubCard);
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public int deleteAll(@QueryParam("ids") final List<Long> toRemoveIds) {
        // The count includes only deletes that report success. With ids=3&ids=7&ids=0, delete(0)
        // returns false, so the result is at most 2. Going through delete also removes each
        // player's picture, attachments and paper messages.
        int count = 0;
        for (long id : toRemoveIds) {
            if (delete(id)) {
                count++;
            }
        }
        return count;
    }

    @GET
    @Path("required_data")
    @Produces(MediaType.APPLICATION_JSON)
    public RequiredPersonalDataTO getRequirePersonalData() {
        return RequiredPersonalDataTO.fromDongle();
    }

    @GET
    @Path("clear_credits")
    @Produces(MediaType.APPLICATION_JSON)
    public Integer clearAllCredits() {
        Integer result = playerService.clearCredits();
        // The remote upload runs after credits are cleared, so the remote copy sees the cleared
        // state. The service's return value is passed back unchanged.
        remoteService.uploadPlayers();
        return result;
    }

    @GET
    @Path("duplicates_exists")
    @Produces(MediaType.APPLICATION_JSON)
    public Boolean duplicatesExists() {
        return playerService.duplicatesExists();
    }

    @GET
    @Path("rm_imported_duplicates")
    @Produces(MediaType.APPLICATION_JSON)
    public int removeImportedDuplicates() {
        // The service removal runs first, then a day upload rather than a player upload, and the
        // service's result is returned.
        int result = playerService.removeAllDuplicates();
        remoteService.uploadDays();
        return result;
    }

    @POST
    @Path("import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String importPlayers(@FormDataParam("file") final InputStream inputStream, @FormDataParam("file") final FormDataContentDisposition fileMetaData) {
        Preconditions.checkNotNull(inputStream);

        File destFile;
        try {
            // Prefixing the upload name with the current milliseconds keeps repeated uploads of
            // the same file apart, e.g. "players.xls" becomes "123players.xls" when the clock
            // reads 123.
            String tmpFileName = System.currentTimeMillis() + fileMetaData.getFileName();
            // This rejects names that would resolve outside the temp directory, or to the
            // directory itself, such as names carrying "..". Failures are reported as plain-text
            // response bodies, not as exceptions.
            if (!isInsideDir(Paths.get(tmpDirPath), Paths.get(tmpDirPath, tmpFileName))) {
                return "Could not load the file.";
            }
            destFile = PlatformUtil.saveToFileAndCloseStream(inputStream, tmpDirPath, tmpFileName);
            if (destFile == null) {
                return "Could not load the file.";
            }
        } catch (Exception ex) {
            // A missing file part makes fileMetaData null; the resulting exception is caught here
            // and reported with its message.
            return "Could not load the file. " + ex.getMessage();
        }

        Sheet sheet;
        try {
            sheet = ServiceUtil.getSheetFromXls(destFile);
            if (sheet == null) {
                return "Could not find a sheet.";
            }
        } catch (Exception ex) {
            return "Could not find a sheet. " + ex.getMessage();
        }

        // import
        boolean result;
        try {
            // Any exception from the import becomes the response text. In that case the upload
            // below is skipped, but it still runs when the import returns false.
            result = playerService.importPlayersFromExcel(sheet);
        } catch (Exception ex) {
            return ex.getMessage();
        }
        remoteService.uploadPlayers();
        return result ? "OK" : "Unknown error.";
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Player get(@PathParam("id") final long playerId, @QueryParam("update") @DefaultValue("false") final boolean remoteUpdate) {
        Player player = playerService.get(playerId);
        // A remote refresh happens only when requested, when the local player exists and when it
        // has a positive remote id. A null download keeps the local copy.
        if (remoteUpdate && player != null && player.getRemoteId() > 0) {
            Player remote = remoteService.downloadPlayer(playerId);
            if (remote != null) {
                player = remote;
            }
        }

        Club club = clubService.checkExpirationDateAndGet();
        // The club expiration adjustment is applied to whichever copy, local or remote, is
        // returned.
        ServiceUtil.fixExpirationDate(club, player);

        return player;
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Player put(@PathParam("id") final long playerId, @QueryParam("tmpid") final long tempId, @Context final HttpHeaders httpheaders, final Player player) throws CardAlreadyExistsException, DemoException, TaxCodeNotValidException {
        // The path id must equal the body id, otherwise an IllegalArgumentException is thrown; an
        // id of 0 or below denotes a new player.
        Preconditions.checkArgument(playerId == player.getId());

        Player old = null;
        if (playerId > 0) {
            // The stored player is read before saving so the picture logic below can compare the
            // old picture name with the new one.
            old = playerService.get(playerId);
        }

        Player result;
        try {
            result = playerService.save(player);
        } catch (ConstraintViolationException ex) {
            // Each violated property is logged and the same exception is rethrown, so the save
            // fails as the validator reported it.
            for (ConstraintViolation<?> cv : ex.getConstraintViolations()) {
                logger.warn("{} constraint violation: {}", cv.getPropertyPath().toString(), cv.getMessage());
            }
            throw ex;
        }
        // The upload happens after the first save, before any picture rename below is written.
        remoteService.uploadPlayer(result.getId());

        // The old picture file is deleted when the player had one and the saved picture differs,
        // including when the new picture is empty.
        if (old != null && !Strings.isNullOrEmpty(old.getPicture()) && !Objects.equal(old.getPicture(), result.getPicture())) {
            // old and new pictures aren't the same - delete old picture
            java.nio.file.Path oldPicturePath = Paths.get(pictureDirPath, old.getPicture().replace("/", File.separator));
            if (isInsideDir(Paths.get(pictureDirPath), oldPicturePath)) {
                PlatformUtil.deleteFile(oldPicturePath);
            }
        }
        // set new picture path and copy it in the correct folder
        if (!Strings.isNullOrEmpty(result.getPicture())) {
            String originalPicture = result.getPicture();
            Matcher matcher = ServiceUtil.NEW_PLAYER_FILE_NAME_PATTERN.matcher(result.getPicture());
            // Every match of the shared pattern is replaced with "/P" plus the saved id, e.g.
            // "/P42" for id 42. When nothing matches, filteredPicture equals originalPicture and
            // no rename follows.
            String filteredPicture = matcher.replaceAll(String.format("/P%d", result.getId()));
            // This branch covers a picture that is new to this player and still needs renaming. If
            // storing the new name fails validation, the in-memory name reverts so the copy below
            // uses the name the first save stored.
            if ((old == null || !Objects.equal(old.getPicture(), originalPicture))
                    && !Objects.equal(filteredPicture, originalPicture)) {
                result.setPicture(filteredPicture);
                try {
                    result = playerService.updatePicture(result);
                } catch (ConstraintViolationException ex) {
                    for (ConstraintViolation<?> cv : ex.getConstraintViolations()) {
                        logger.warn("{} constraint violation updating picture: {}",
                                    cv.getPropertyPath().toString(), cv.getMessage());
                    }
                    result.setPicture(originalPicture);
                }
            }
            // A new or changed picture is expected in the temp directory under the relative name
            // postPicture returned. It is copied to the picture directory under the possibly
            // renamed name, only when both paths pass isInsideDir, and the temp copy is left in
            // place.
            if (old == null || !Objects.equal(old.getPicture(), originalPicture)) {
                java.nio.file.Path tmpPicturePath = Paths.get(tmpDirPath, originalPicture.replace("/", File.separator));
                java.nio.file.Path newPicturePath = Paths.get(pictureDirPath, result.getPicture().replace("/", File.separator));
                if (isInsideDir(Paths.get(tmpDirPath), tmpPicturePath) && isInsideDir(Paths.get(pictureDirPath), newPicturePath)) {
                    PlatformUtil.copyFile(tmpPicturePath.toFile(), newPicturePath.toFile());
                }
            }
            // old and new pictures are the same and old and new pictures paths are different - rename picture
            if (old != null && Objects.equal(old.getPicture(), originalPicture)
                    && !Objects.equal(filteredPicture, originalPicture)) {
                result.setPicture(filteredPicture);
                try {
                    result = playerService.updatePicture(result);
                } catch (ConstraintViolationException ex) {
                    for (ConstraintViolation<?> cv : ex.getConstraintViolations()) {
                        logger.warn("{} constraint violation updating existing picture: {}",
                                    cv.getPropertyPath().toString(), cv.getMessage());
                    }
                    result.setPicture(originalPicture);
                }
                // The file is moved only when the new name was actually stored. It is copied first
                // and the source is deleted only after a successful copy, so a failed copy keeps
                // the original.
                if (!Objects.equal(originalPicture, result.getPicture())) {
                    File srcFile = Paths.get(pictureDirPath, originalPicture.replace("/", File.separator)).toFile();
                    File destFile = Paths.get(pictureDirPath, result.getPicture().replace("/", File.separator)).toFile();
                    if (PlatformUtil.copyFile(srcFile, destFile)) {
                        PlatformUtil.deleteFile(srcFile.toPath());
                    }
                }
            }
        }

        // Paper messages receive the player after all picture renaming, so they see the final
        // picture name.
        paperMessages.savePlayer(result, pictureDirPath);

        // update player attachments
        if (httpheaders != null) {
            // Attachments of a saved player live under attachmentDirPath/p/<id>.
            String attachmentsDir = String.format("p/%d", result.getId());
            java.nio.file.Path attachmentsDirPath = Paths.get(attachmentDirPath, attachmentsDir.replace("/", File.separator));
            List<String> attachments = new ArrayList<>();
            List<String> dispositionList = httpheaders.getRequestHeader("CM-Attachments");
            if (dispositionList != null) {
                for (String disposition : dispositionList) {
                    if (disposition != null) {
                        // Each header value is split on ';'. From each part the filename="..."
                        // value is taken and then URL-decoded. For example, 'filename="a%20b.pdf";
                        // filename="c.txt"' yields "a b.pdf" and "c.txt". A part with no filename=
                        // matches nothing and is kept whole.
                        String[] parts = disposition.split(";");
                        for (String part : parts) {
                            String fileName = part.replaceFirst("(?i)^.*filename=\"?([^\"]+)\"?.*$", "$1");
                            try {
                                fileName = URLDecoder.decode(fileName, StandardCharsets.ISO_8859_1.toString());
                            } catch (UnsupportedEncodingException ex) {
                                logger.error("Cannot decode player {} attachment {}", result.getId(), fileName);
                                continue;
                            }
                            attachments.add(fileName);
                        }
                    }
                }
            }
            // For a new player, only temp files whose names appear in the header list are moved:
            // each is copied into the player's directory and deleted from the temp folder after a
            // successful copy. Unlisted files stay in the temp folder.
            if (playerId <= 0) {
                // new player, copy attachments from the temporary folder
                if (tempId > 0) {
                    String attachmentsTempDir = String.format("p/%d", tempId);
                    java.nio.file.Path attachmentsTempDirPath = Paths.get(tmpDirPath, attachmentsTempDir.replace("/", File.separator));
                    List<java.nio.file.Path> filePaths = PlatformUtil.listFiles(attachmentsTempDirPath);
                    for (java.nio.file.Path f : filePaths) {
                        if (attachments.contains(f.getFileName().toString()) && Files.exists(f)) {
                            logger.debug("Copying player {} attachment {}", result.getId(), f.getFileName().toString());
                            java.nio.file.Path destFilePath = attachmentsDirPath.resolve(f.getFileName());
                            if (PlatformUtil.copyFile(f.toFile(), destFilePath.toFile())) {
                                PlatformUtil.deleteFile(f);
                            }
                        }
                    }
                }
            } else {
                // delete from the folder removed attachments
                List<java.nio.file.Path> filePaths = PlatformUtil.listFiles(attachmentsDirPath);
                // For an existing player, every stored file whose name is missing from the list is
                // deleted. A missing or empty CM-Attachments header therefore removes all of that
                // player's attachments.
                for (java.nio.file.Path f : filePaths) {
                    if (!attachments.contains(f.getFileName().toString())) {
                        logger.debug("Deleting player {} attachment {}", result.getId(), f.getFileName());
                        PlatformUtil.deleteFile(f);
                    }
                }
            }
        }

        return result;
    }

    @DELETE
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public boolean delete(@PathParam("id") final long playerId) {
        boolean result = false;
        // Ids of 0 or below and unknown players return false without touching the database or any
        // files.
        if (playerId > 0) {
            Player p = playerService.get(playerId);
            if (p != null) {
                result = playerService.delete(playerId, null);
                // Files and paper messages are removed only after the service reports a successful
                // delete. The picture is removed only if its path passes isInsideDir; the whole
                // attachment directory is removed.
                if (result) {
                    if (!Strings.isNullOrEmpty(p.getPicture())) {
                        java.nio.file.Path picturePath = Paths.get(pictureDirPath, p.getPicture().replace("/", File.separator));
                        if (isInsideDir(Paths.get(pictureDirPath), picturePath)) {
                            PlatformUtil.deleteFile(picturePath);
                        }
                    }
                    java.nio.file.Path dirPath = Paths.get(attachmentDirPath, String.format("p/%d", playerId).replace("/", File.separator));
                    PlatformUtil.deleteDir(dirPath);
                    paperMessages.deletePlayer(p.getId());
                }
            }
        }
        return result;
    }

    @GET
    @Path("{id}/card_renewable")
    @Produces(MediaType.APPLICATION_JSON)
    public boolean isCardRenewable(@PathParam("id") final long playerId) {
        return playerService.isCardRenewable(playerId);
    }

    @GET
    @Path("{id}/card_expired")
    @Produces(MediaType.APPLICATION_JSON)
    public boolean isCardExpired(@PathParam("id") final long playerId) {
        return playerService.isCardExpired(playerId);
    }

    @GET
    @Path("{id}/renew_card")
    @Produces(MediaType.APPLICATION_JSON)
    public Player renewCard(@PathParam("id") final long playerId) {
        Player result = playerService.renewCard(playerId);
        remoteService.uploadPlayer(playerId);
        return result;
    }

    @PUT
    @Path("{id}/expiration_date")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Player updateExpirationDate(@PathParam("id") final long playerId, final String date) {
        // The body is parsed with the ISO-8601 formatter; a null body passes a null date on to the
        // service.
        LocalDate expirationDate = date != null ? LocalDate.parse(date, ServiceUtil.ISO8601_FORMATTER) : null;
        Player result = playerService.updateExpirationDate(playerId, expirationDate);
        remoteService.uploadPlayer(playerId);
        return result;
    }

    @GET
    @Path("{id}/card_exists")
    @Produces(MediaType.APPLICATION_JSON)
    public boolean cardAlreadyExists(@PathParam("id") final long playerId, @QueryParam("card") final String cardNumber) {
        return playerService.cardAlreadyExists(playerId, cardNumber);
    }

    @GET
    @Path("{id}/nick_exists")
    @Produces(MediaType.APPLICATION_JSON)
    public boolean nickAlreadyExists(@PathParam("id") final long playerId, @QueryParam("nick") final String nickname) {
        // The service takes the nickname before the id, the reverse of cardAlreadyExists above.
        return playerService.nickAlreadyExists(nickname, playerId);
    }

    @GET
    @Path("{id}/contact")
    @Produces(MediaType.APPLICATION_JSON)
    public Player canContact(@PathParam("id") final long playerId, @QueryParam("enable") @DefaultValue("true") final boolean enable) {
        Player result = playerService.setContactable(playerId, enable);
        remoteService.uploadPlayer(playerId);
        return result;
    }

    @GET
    @Path("{id}/add_credits")
    @Produces(MediaType.APPLICATION_JSON)
    public Player addCredits(@PathParam("id") final long playerId, @QueryParam("amount") final BigDecimal amount) {
        Player result = playerService.addCredits(playerId, amount);
        remoteService.uploadPlayer(playerId);
        return result;
    }

    @GET
    @Path("{id}/duplicates")
    @Produces(MediaType.APPLICATION_JSON)
    public List<Player> findDuplicates(@PathParam("id") final long playerId) {
        return playerService.findDuplicates(playerId);
    }

    @DELETE
    @Path("{id}/duplicates")
    @Produces(MediaType.APPLICATION_JSON)
    public List<Player> removeDuplicates(@PathParam("id") final long playerId, @QueryParam("ids") final List<Long> toRemoveIds) {
        playerService.removeDuplicates(playerId, toRemoveIds);
        // The duplicates are re-read after removal, so the caller receives the list that remains.
        return playerService.findDuplicates(playerId);
    }

    @POST
    @Path("{id}/picture")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String postPicture(@PathParam("id") final long playerId, @FormDataParam("file") final InputStream inputStream) throws SaveFileException {
        Preconditions.checkNotNull(inputStream);

        // format of the relative path (yyyyMM/P###_ts.png)
        DateTime now = DateTime.now();
        // The relative name is year, two-digit month, then P<id>_<millis>.png, e.g. month 3 and
        // player 42 give ".../03/P42_<millis>.png"-style "YYYY03/P42_<millis>.png". An unsaved id
        // still formats, e.g. P0_.
        String fileName = String.format("%d%02d/P%d_%d.%s", now.getYear(), now.getMonthOfYear(), playerId, System.currentTimeMillis(), "png");

        // The picture is saved only to the temp directory. The returned relative name is what the
        // client places in the player's picture before calling put.
        File destFile = PlatformUtil.saveToFileAndCloseStream(inputStream, tmpDirPath, fileName);
        if (destFile == null) {
            throw new SaveFileException();
        }

        return fileName;
    }

    @GET
    @Path("{id}/attachments")
    @Produces(MediaType.APPLICATION_JSON)
    public List<AttachmentTO> getAttachments(@PathParam("id") final long playerId, @QueryParam("tmpid") final long tempId) {
        // At least one id must be positive, otherwise an IllegalStateException is thrown. Saved
        // players are read from the attachment directory, unsaved ones from the temp directory
        // under the tmpid.
        Preconditions.checkState(playerId > 0 || tempId > 0);
        String dir = String.format("p/%d", playerId > 0 ? playerId : tempId);
        java.nio.file.Path dirPath = Paths.get(playerId > 0 ? attachmentDirPath : tmpDirPath, dir.replace("/", File.separator));
        List<java.nio.file.Path> filePaths = PlatformUtil.listFiles(dirPath);
        // Each entry reports only the file name and its last-modified time.
        return filePaths.stream().map(f -> new AttachmentTO(f.getFileName().toString(), new DateTime(f.toFile().lastModified())))
                                 .collect(Collectors.toList());
    }

    @PUT
    @Path("{id}/attachment_rename")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String renameAttachment(@PathParam("id") final long playerId, @QueryParam("tmpid") final long tempId, final MappingTO mapping) throws FileAccessException {
        Preconditions.checkState(playerId > 0 || tempId > 0);
        Preconditions.checkNotNull(mapping);

        String dir = String.format("p/%d", playerId > 0 ? playerId : tempId);
        java.nio.file.Path dirPath = Paths.get(playerId > 0 ? attachmentDirPath : tmpDirPath, dir.replace("/", File.separator));

        java.nio.file.Path result = null;
        java.nio.file.Path srcPath = dirPath.resolve(mapping.getKey());
        // The mapping key is the current name and the value is the new name, resolved as a sibling
        // in the same directory.
        java.nio.file.Path targetPath = srcPath.resolveSibling(mapping.getValue());
        // If either path leaves the directory or the source file is missing, nothing moves and
        // null is returned without an error. Files.move without options fails on an existing
        // target, which surfaces as FileAccessException.
        if (isInsideDir(dirPath, srcPath) && isInsideDir(dirPath, targetPath) && Files.exists(srcPath)) {
            logger.debug("Moving player {} attachment {} to {}", playerId, srcPath.getFileName(), mapping.getValue());
            try {
                result = Files.move(srcPath, targetPath);
            } catch (IOException ex) {
                logger.error("Cannot move player {} attachment {} to {}: {}", playerId, srcPath.getFileName(), mapping.getValue(), ex.getMessage());
                throw new FileAccessException(ex.getMessage());
            }
        }

        if (result != null) {
            return result.getFileName().toString();
        }
        return null;
    }

    @POST
    @Path("{id}/attachments")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String postAttachment(@PathParam("id") final long playerId, @QueryParam("tmpid") final long tempId, @FormDataParam("file") final InputStream inputStream, @FormDataParam("file") final FormDataContentDisposition header) {
        Preconditions.checkState(playerId > 0 || tempId > 0);
        Preconditions.checkNotNull(inputStream);
        Preconditions.checkNotNull(header);

        // A part with no file name yields null rather than an error.
        String originalFilename = header.getFileName();
        if (originalFilename == null) {
            return null;
        }

        String dir = String.format("p/%d", playerId > 0 ? playerId : tempId);
        java.nio.file.Path dirPath = Paths.get(playerId > 0 ? attachmentDirPath : tmpDirPath, dir.replace("/", File.separator));
        // The client's file name is used as given, so it must resolve strictly inside the player's
        // or temp folder.
        if (!isInsideDir(dirPath, dirPath.resolve(originalFilename))) {
            return null;
        }
        File destFile = PlatformUtil.saveToFileAndCloseStream(inputStream, dirPath.toAbsolutePath().toString(), originalFilename);
        if (destFile == null) {
            return null;
        }

        return originalFilename;
    }

    private static boolean isInsideDir(final java.nio.file.Path dir, final java.nio.file.Path file) {
        // Both paths are made absolute and normalized before comparing. Path.startsWith compares
        // whole name elements, so /d/tmp2/x is not inside /d/tmp, and /d/a/../../etc/x becomes
        // /etc/x and is rejected. The directory itself also counts as outside.
        java.nio.file.Path base = dir.toAbsolutePath().normalize();
        java.nio.file.Path target = file.toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }
}
