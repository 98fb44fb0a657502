/*
 * Immutable record of one file's change: its name, its content before and after, and the kind of
 * change, which uses the same ADDED, MODIFIED and DELETED type as per-key property events.
 */
package com.alipay.sofa.configuration.model;

/**
 * @description 配置文件变更事件
 */
public class ConfigFileChangeEvent {

  private final String             fileName;

  private final String             oldContent;

  private final String             newContent;

  /**
   * Tells a reader which of the two content fields to expect as meaningful.
   */
  private final PropertyChangeType changeType;

  public ConfigFileChangeEvent(String fileName, String oldContent, String newContent,
                               PropertyChangeType changeType) {
    this.fileName = fileName;
    this.oldContent = oldContent;
    this.newContent = newContent;
    this.changeType = changeType;
  }

  public String getFileName() {
    return fileName;
  }

  public String getOldContent() {
    return oldContent;
  }

  public String getNewContent() {
    return newContent;
  }

  public PropertyChangeType getChangeType() {
    return changeType;
  }
}
