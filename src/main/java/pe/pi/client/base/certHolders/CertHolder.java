package pe.pi.client.base.certHolders;

/**
 * Holds the device's identity: a certificate whose SHA-256 print is its address.
 */
public interface CertHolder {

    /**
     * @param colons true for "AB:CD:..", false for "ABCD.."
     * @return the SHA-256 print of the certificate in upper-case hex
     */
    public String getPrint(boolean colons);
}
