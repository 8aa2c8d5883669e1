package com.galtenia.rotilaousku.anak.terbaru;

/**
 * A screen whose helpers (the Audio280457_ classes) call the same track info members as
 * Audio280411's, so it takes them from there.
 */
public class Audio280457 extends Audio280411 {
}
