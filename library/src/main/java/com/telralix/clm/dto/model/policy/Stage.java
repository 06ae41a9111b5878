/*
 * Names a policy stage by a type id and an optional display name. A static set of known ids lets
 * callers check a type id before using it.
 */
package com.telralix.clm.dto.model.policy;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Stage
{
  public static final String ID_DEVELOP = "develop";
  public static final String ID_SOURCE = "source";
  public static final String ID_BUILD = "build";
  public static final String ID_STAGE_RELEASE = "stage-release";
  public static final String ID_RELEASE = "release";
  public static final String ID_OPERATE = "operate";
  public static final String ID_PROXY = "proxy";

  private String stageTypeId;

  private String stageName;

  /**
   * Built once in the static block and made unmodifiable. It holds six ids; ID_PROXY is not among
   * them, so "proxy" does not count as valid.
   */
  private static final Set<String> validStages;
  static {
    Set<String> stages = new HashSet<String>();
    stages.add(ID_DEVELOP);
    stages.add(ID_SOURCE);
    stages.add(ID_BUILD);
    stages.add(ID_STAGE_RELEASE);
    stages.add(ID_RELEASE);
    stages.add(ID_OPERATE);
    validStages = Collections.unmodifiableSet(stages);
  }

  public Stage()
  {

  }

  public Stage(String stageTypeId)
  {
    this.stageTypeId = stageTypeId;
  }

  public Stage(String stageTypeId, String stageName)
  {
    this.stageTypeId = stageTypeId;
    this.stageName = stageName;
  }

  public String getStageTypeId()
  {
    return stageTypeId;
  }

  public void setStageTypeId(String stageTypeId)
  {
    this.stageTypeId = stageTypeId;
  }

  public String getStageName()
  {
    return stageName;
  }

  public void setStageName(String stageName)
  {
    this.stageName = stageName;
  }

  /**
   * Exact, case-sensitive lookup, so "Build" or a null id gives false.
   */
  public static boolean isValidStageTypeId(String stageTypeId)
  {
    return validStages.contains(stageTypeId);
  }

  @Override
  public String toString()
  {
    // String.valueOf prints "null" for a missing id instead of throwing.
    return  String.valueOf(stageTypeId);
  }
}
