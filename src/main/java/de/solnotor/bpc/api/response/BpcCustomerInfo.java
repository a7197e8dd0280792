/*
 * Immutable pair of the licensee's company and contact names; the constructor takes either one as
 * given, null included.
 */
package de.solnotor.bpc.api.response;

/**
 * The licensee named in the licence.
 */
public class BpcCustomerInfo {

    private final String companyName;
    private final String contactName;

    public BpcCustomerInfo(String companyName, String contactName) {
        this.companyName = companyName;
        this.contactName = contactName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getContactName() {
        return contactName;
    }
}
