/*
 * Holds a scanned image name and its set of vulnerabilities, which Gson maps from the JSON keys
 * "image" and "vulnerabilities"; neither field has a default, so both stay null until set or read.
 */
package com.telralix.insight.scan.manifest;

import java.util.Set;

import zz.com.google.gson.annotations.SerializedName;

public class ClairScannerResult {
    
    @SerializedName("image")
    private String image;
    
    @SerializedName("vulnerabilities")
    private Set<ClairScannerVulnerability> vulnerabilities;
    
    public String getImage() {
        return image;
    }
    
    public void setImage(final String image) {
        this.image = image;
    }
    
    public Set<ClairScannerVulnerability> getVulnerabilities() {
        return vulnerabilities;
    }
    
    public void setVulnerabilities(final Set<ClairScannerVulnerability> vulnerabilities) {
        this.vulnerabilities = vulnerabilities;
    }
}
