package bg.market.user.dto;

/**
 * Байтовете на снимката и нейният тип на съдържанието.
 */
public record UserPhotoResponse(byte[] data, String contentType) {
}
