package com.telralix.insight.scan.file.nuget.model;

import java.util.List;

/**
 * Represents the {@code <Project>} root element of a {@code csproj} file.
 */
public class Project
{
  private List<ItemGroup> itemGroups;

  public List<ItemGroup> getItemGroups() {
    return itemGroups;
  }
}
