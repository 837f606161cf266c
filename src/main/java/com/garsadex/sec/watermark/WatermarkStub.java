/*
 * Empty package-private class with no members or behavior.
 */
package com.garsadex.sec.watermark;

class WatermarkStub {
}
