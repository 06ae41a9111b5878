package com.telralix.insight.scan.model;

/**
 * One scanned file: its path, the SHA-1 of its bytes and the content derived from it.
 */
public class ScanItem
{
  private String path;

  private String sha1;

  private ItemContentType contentType;

  private String content;

  public String getPath() {
    return path;
  }

  public void setPath(final String path) {
    this.path = path;
  }

  public String getSha1() {
    return sha1;
  }

  public void setSha1(final String sha1) {
    this.sha1 = sha1;
  }

  public ItemContentType getContentType() {
    return contentType;
  }

  public void setContentType(final ItemContentType contentType) {
    this.contentType = contentType;
  }

  public String getContent() {
    return content;
  }

  public void setContent(final String content) {
    this.content = content;
  }
}
