package com.quadara.ai;

public final class R {
  private R() {}

  public static final class drawable {
    
    public static int ic_launcher_background = 2131165299;

    
    public static int ic_launcher_foreground = 2131165300;

    private drawable() {}

  }

  public static final class mipmap {
    
    public static int ic_launcher = 2131492864;

    
    public static int ic_launcher_round = 2131492865;

    private mipmap() {}

  }

  public static final class string {
    
    public static int app_name = 2131558430;

    private string() {}

  }

  public static final class style {
    
    public static int Theme_Apal = 2131624184;

    private style() {}

  }

  public static final class xml {
    
    public static int backup_rules = 2131755008;

    
    public static int data_extraction_rules = 2131755009;

    private xml() {}

  }
}
