/*
 * Release bands that choose which system clipboard call form gets used.
 */
package com.garsadex.sec.clipboard;

enum ApiLevel {
   UNDER3, FROM3_TO_4_2, FROM4_3_TO_9, ANDROID10, ANDROID14
}
