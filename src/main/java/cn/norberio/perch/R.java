package cn.norberio.perch;

/**
 * Auto-generated resource IDs.
 */
public final class R {

  private R() {
  }

  public static final class color {
    public static int ic_launcher_background = 0x7f050035;
    public static int ic_launcher_line_background = 0x7f050036;

    private color() {
    }
  }

  public static final class drawable {
    public static int avatar_bg = 0x7f07004f;
    public static int ic_class_caster_white = 0x7f07005e;
    public static int ic_class_defender_white = 0x7f07005f;
    public static int ic_class_guard_white = 0x7f070060;
    public static int ic_class_medic_white = 0x7f070061;
    public static int ic_class_sniper_white = 0x7f070062;
    public static int ic_class_specialist_white = 0x7f070063;
    public static int ic_class_supporter_white = 0x7f070064;
    public static int ic_class_vanguard_white = 0x7f070065;
    public static int ic_faction_abyssal = 0x7f070066;
    public static int ic_faction_babel = 0x7f070067;
    public static int ic_faction_columbia = 0x7f070068;
    public static int ic_faction_iberia = 0x7f070069;
    public static int ic_faction_karlan = 0x7f07006a;
    public static int ic_faction_kazimierz = 0x7f07006b;
    public static int ic_faction_laterano = 0x7f07006c;
    public static int ic_faction_lungmen = 0x7f07006d;
    public static int ic_faction_penguin = 0x7f07006e;
    public static int ic_faction_rainbow = 0x7f07006f;
    public static int ic_faction_rhodes = 0x7f070070;
    public static int ic_faction_siracusa = 0x7f070071;
    public static int ic_faction_ursus = 0x7f070072;
    public static int ic_faction_victoria = 0x7f070073;
    public static int ic_faction_yan = 0x7f070074;
    public static int ic_stat_coin = 0x7f070075;
    public static int ic_stat_originium = 0x7f070076;
    public static int ic_stat_sanity = 0x7f070077;
    public static int ic_stat_theme = 0x7f070078;
    public static int ic_stat_trust = 0x7f070079;
    public static int icon_preview_default = 0x7f07007a;
    public static int icon_preview_line = 0x7f07007b;
    public static int icon_swap = 0x7f07007c;
    public static int icon_time = 0x7f07007d;

    private drawable() {
    }
  }

  public static final class font {
    public static int chakra_petch_regular = 0x7f080000;
    public static int chakra_petch_semibold = 0x7f080001;
    public static int jetbrains_mono_bold = 0x7f080002;
    public static int jetbrains_mono_regular = 0x7f080003;
    public static int noto_sans_sc_bold = 0x7f080004;
    public static int noto_sans_sc_regular = 0x7f080005;
    public static int orbitron_regular = 0x7f080006;
    public static int orbitron_semibold = 0x7f080007;

    private font() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_foreground = 0x7f0d0001;
    public static int ic_launcher_line = 0x7f0d0002;
    public static int ic_launcher_line_foreground = 0x7f0d0003;
    public static int ic_launcher_line_round = 0x7f0d0004;
    public static int ic_launcher_round = 0x7f0d0005;

    private mipmap() {
    }
  }

  public static final class raw {
    public static int back = 0x7f0e0000;
    public static int connect = 0x7f0e0001;
    public static int copy = 0x7f0e0002;
    public static int delete = 0x7f0e0003;
    public static int done = 0x7f0e0004;
    public static int error = 0x7f0e0005;
    public static int long_press = 0x7f0e0006;
    public static int memory_done = 0x7f0e0007;
    public static int memory_start = 0x7f0e0008;
    public static int offline = 0x7f0e0009;
    public static int receive = 0x7f0e000a;
    public static int retry = 0x7f0e000b;
    public static int send = 0x7f0e000c;
    public static int stop = 0x7f0e000d;
    public static int sync = 0x7f0e000e;
    public static int tap = 0x7f0e000f;
    public static int tap_soft = 0x7f0e0010;
    public static int thinking = 0x7f0e0011;
    public static int toggle_off = 0x7f0e0012;
    public static int toggle_on = 0x7f0e0013;

    private raw() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f0f001e;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_ArKnightsPerch = 0x7f10010e;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 0x7f120000;

    private xml() {
    }
  }
}
