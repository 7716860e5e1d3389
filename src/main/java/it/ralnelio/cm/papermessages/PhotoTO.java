package it.ralnelio.cm.papermessages;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.to.PlayerTO;
import it.ralnelio.cm.util.ServiceUtil;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Paths;
import java.util.ResourceBundle;

/**
 * Player photo Transfer Object for the PaperMessages service
 *
 */
public class PhotoTO implements Serializable {
    /** Random UID for Serializable */
    private static final long serialVersionUID = 4859766289248074567L;

    private int id = 0;
    private String description = "";
    private byte[] bitmap = null;

    /**
     * Fill the description and the image from the given player.
     * @return this object, or null if the player picture cannot be loaded
     */
    public PhotoTO updateWith(Player player, String pictureDirPath) {
        // Only the names are checked. A null player fails on this same line with a
        // NullPointerException.
        Preconditions.checkNotNull(player.getFirstName());
        Preconditions.checkNotNull(player.getLastName());

        // setup the description and the byte array for the image
        setDescription(String.format("%s %s",
                player.getFirstName(), player.getLastName()));

        // load the image into a byte array
        if (!Strings.isNullOrEmpty(player.getPicture())) {
            // get the paper messages properties
            ResourceBundle rb = ResourceBundle.getBundle("application");
            // Stored picture paths use '/', which is converted to the platform separator before
            // resolving under pictureDirPath. The image format is read from the "application"
            // bundle on each call.
            byte[] imgData = ServiceUtil.getImageDataBytes(
                    Paths.get(pictureDirPath, player.getPicture().replace("/", File.separator)),
                    rb.getString("paperMessages.imageFormat"));

            // A picture that is set but yields no bytes makes the whole result null. The
            // description has already been written to this object by then.
            if (imgData == null || imgData.length == 0) return null;
            setBitmap(imgData);
        }

        // With no picture, bitmap keeps its current value, which is null on a new object.
        return this;
    }
    
    /**
     * Fill the description and the image from the given player.
     * @return this object, or null if the player picture cannot be loaded
     */
    public PhotoTO updateWith(PlayerTO player, String pictureDirPath) {
        // Same rules and result as the Player overload above.
        Preconditions.checkNotNull(player.getFirstName());
        Preconditions.checkNotNull(player.getLastName());

        // setup the description and the byte array for the image
        setDescription(String.format("%s %s",
                player.getFirstName(), player.getLastName()));

        // load the image into a byte array
        if (!Strings.isNullOrEmpty(player.getPicture())) {
            // get the paper messages properties
            ResourceBundle rb = ResourceBundle.getBundle("application");
            byte[] imgData = ServiceUtil.getImageDataBytes(
                    Paths.get(pictureDirPath, player.getPicture().replace("/", File.separator)),
                    rb.getString("paperMessages.imageFormat"));

            if (imgData == null || imgData.length == 0) return null;
            setBitmap(imgData);
        }

        return this;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public byte[] getBitmap() {
        return bitmap;
    }

    public void setBitmap(byte[] bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public String toString() {
        // bitmap is left out, so the image bytes never appear in the text.
        return "PhotoTO{" + "id=" + id + ", description='" + description + '\'' + '}';
    }
}
