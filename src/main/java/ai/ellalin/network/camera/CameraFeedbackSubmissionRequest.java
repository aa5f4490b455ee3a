/*
 * Builds a validated multipart/form-data feedback upload from text fields and up to nine JPEG or
 * PNG images, and turns it into bytes. The constructor trims each required string, turns a blank
 * account id into null, and copies the image list into an unmodifiable list. It then calls
 * validate, so any constructed instance has passed the length, count and image checks.
 * toMultipartBody writes each field and image as a part under a caller-supplied boundary, such as
 * one from newBoundary.
 */
package ai.ellalin.network.camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class CameraFeedbackSubmissionRequest {
    /**
     * Limits are compared with String.length after trimming, so they count UTF-16 code units, not
     * bytes or visible characters.
     */
    public static final int MAX_CONTACT_INFO_LENGTH = 255;
    public static final int MAX_DESCRIPTION_LENGTH = 140;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, checked per image and not across all images, so nine
     * images may total 47,185,920 bytes.
     */
    public static final int MAX_IMAGE_BYTES = 5 * 1024 * 1024;
    public static final int MAX_IMAGE_COUNT = 9;

    @NonNull
    private final String contactInfo;
    @NonNull
    private final String description;
    @Nullable
    private final String accountUid;
    @NonNull
    private final String deviceId;
    @NonNull
    private final String platform;
    @NonNull
    private final String appVersion;
    @NonNull
    private final String buildNumber;
    @NonNull
    private final String locale;
    @NonNull
    private final List<ImageAttachment> images;

    public CameraFeedbackSubmissionRequest(
            @NonNull String contactInfo,
            @NonNull String description,
            @Nullable String accountUid,
            @NonNull String deviceId,
            @NonNull String platform,
            @NonNull String appVersion,
            @NonNull String buildNumber,
            @NonNull String locale,
            @NonNull List<ImageAttachment> images
    ) {
        // Trimming happens before validate measures lengths, so 255 characters with surrounding
        // spaces still pass MAX_CONTACT_INFO_LENGTH. A null argument fails with
        // NullPointerException on trim.
        this.contactInfo = trimAndRequire(contactInfo, "contactInfo");
        this.description = trimAndRequire(description, "description");
        // An account id that is null, empty or only whitespace becomes null, which makes
        // toMultipartBody leave out the accountUid part instead of sending an empty value.
        this.accountUid = emptyToNull(accountUid);
        this.deviceId = trimAndRequire(deviceId, "deviceId");
        this.platform = trimAndRequire(platform, "platform");
        this.appVersion = trimAndRequire(appVersion, "appVersion");
        this.buildNumber = trimAndRequire(buildNumber, "buildNumber");
        this.locale = trimAndRequire(locale, "locale");
        this.images = Collections.unmodifiableList(new ArrayList<>(images));
        validate();
    }

    /**
     * Construction stores values without checking them; size and type are enforced by validate,
     * reached through the outer constructor or validateAttachment.
     */
    public static final class ImageAttachment {
        @NonNull
        private final byte[] data;
        @NonNull
        private final String filename;
        @NonNull
        private final String mimeType;

        public ImageAttachment(@NonNull byte[] data, @NonNull String filename, @NonNull String mimeType) {
            this.data = data.clone();
            this.filename = filename;
            // Lowercased with Locale.ROOT so a type such as IMAGE/PNG passes the exact comparison
            // in validate and is written in lowercase to the part's Content-Type header.
            this.mimeType = mimeType.toLowerCase(Locale.ROOT);
        }

        public static byte[] getData(ImageAttachment attachment) {
            return attachment.data;
        }

        public static String getFilename(ImageAttachment attachment) {
            return attachment.filename;
        }

        public static String getMimeType(ImageAttachment attachment) {
            return attachment.mimeType;
        }

        public static void validateAttachment(ImageAttachment attachment) {
            attachment.validate();
        }

        private void validate() {
            // Strictly greater than, so an image of exactly 5,242,880 bytes is accepted and one
            // more byte fails.
            if (data.length > MAX_IMAGE_BYTES) {
                throw new IllegalArgumentException("image is too large");
            }
            if (!"image/jpeg".equals(mimeType) && !"image/png".equals(mimeType)) {
                throw new IllegalArgumentException("unsupported image type");
            }
        }
    }

    /**
     * Each part starts with --boundary and CRLF, then headers, a blank line, the value and CRLF.
     * Parts follow a fixed field order with images last, and --boundary-- closes the body. The
     * boundary must not occur inside any value or image bytes. The receiver needs the same
     * boundary declared in the request's multipart Content-Type to split the parts.
     */
    @NonNull
    public byte[] toMultipartBody(@NonNull String boundary) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        appendTextPart(output, boundary, "contactInfo", contactInfo);
        appendTextPart(output, boundary, "description", description);
        if (accountUid != null) {
            appendTextPart(output, boundary, "accountUid", accountUid);
        }
        appendTextPart(output, boundary, "deviceId", deviceId);
        appendTextPart(output, boundary, "platform", platform);
        appendTextPart(output, boundary, "appVersion", appVersion);
        appendTextPart(output, boundary, "buildNumber", buildNumber);
        appendTextPart(output, boundary, "locale", locale);
        for (ImageAttachment image : images) {
            appendFilePart(output, boundary, image);
        }
        appendUtf8(output, "--" + boundary + "--\r\n");
        return output.toByteArray();
    }

    @NonNull
    public static String newBoundary() {
        // A UUID with its hyphens removed adds 32 hex characters to the fixed prefix.
        return "----LumaQFeedbackBoundary" + UUID.randomUUID().toString().replace("-", "");
    }

    private static void appendTextPart(
            @NonNull ByteArrayOutputStream output,
            @NonNull String boundary,
            @NonNull String name,
            @NonNull String value
    ) {
        appendUtf8(output, "--" + boundary + "\r\n");
        appendUtf8(output, "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        // For boundary b, name description and value hi, the part is --b, CRLF, the
        // Content-Disposition line with name="description", two CRLFs, hi, CRLF.
        appendUtf8(output, value + "\r\n");
    }

    private static void appendFilePart(
            @NonNull ByteArrayOutputStream output,
            @NonNull String boundary,
            @NonNull ImageAttachment image
    ) {
        appendUtf8(output, "--" + boundary + "\r\n");
        appendUtf8(
                output,
                "Content-Disposition: form-data; name=\"images\"; filename=\""
                        + ImageAttachment.getFilename(image) + "\"\r\n"
        );
        appendUtf8(output, "Content-Type: " + ImageAttachment.getMimeType(image) + "\r\n\r\n");
        output.write(ImageAttachment.getData(image), 0, ImageAttachment.getData(image).length);
        appendUtf8(output, "\r\n");
    }

    private static void appendUtf8(@NonNull ByteArrayOutputStream output, @NonNull String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        output.write(bytes, 0, bytes.length);
    }

    @NonNull
    private static String trimAndRequire(@NonNull String value, @NonNull String field) {
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException(field + " is required");
        }
        return trimmed;
    }

    @Nullable
    private static String emptyToNull(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Checks run in order and the first failure throws, so a request with both a long description
     * and ten images reports only the description.
     */
    private void validate() {
        if (contactInfo.length() > MAX_CONTACT_INFO_LENGTH) {
            throw new IllegalArgumentException("contactInfo is too long");
        }
        if (description.length() > MAX_DESCRIPTION_LENGTH) {
            throw new IllegalArgumentException("description is too long");
        }
        if (images.size() > MAX_IMAGE_COUNT) {
            throw new IllegalArgumentException("too many images");
        }
        for (ImageAttachment image : images) {
            image.validate();
        }
    }
}
