/*
 * Holds fixed integer IDs for XML resources, one static constant per resource, which other code
 * passes to resource lookups instead of names.
 */
package com.lordavia.ad.ttgromore;

public final class R$xml {
  public static final int bd_file_paths = 0x7f140000;

  public static final int gdt_file_path = 0x7f140002;

  public static final int ksad_file_paths = 0x7f140003;

  public static final int network_security_config = 0x7f140004;

  public static final int standalone_badge = 0x7f140007;

  public static final int standalone_badge_gravity_bottom_end = 0x7f140008;

  public static final int standalone_badge_gravity_bottom_start = 0x7f140009;

  public static final int standalone_badge_gravity_top_start = 0x7f14000a;

  public static final int standalone_badge_offset = 0x7f14000b;

  public static final int tt_file_paths = 0x7f14000c;

  /**
   * The private constructor blocks instances, so the class only serves as a namespace for these
   * constants.
   */
  private R$xml() {
  }
}
