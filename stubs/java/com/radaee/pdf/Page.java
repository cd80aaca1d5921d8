/*
 * Stand-in for the PDF reader library's Page (not served by any registry): only the annotation
 * type that PdfBrickActivity asks for.
 */
package com.radaee.pdf;

public class Page {

	public class Annotation {

		private final int type;

		public Annotation(int type) {
			this.type = type;
		}

		public int GetType() {
			return type;
		}
	}
}
