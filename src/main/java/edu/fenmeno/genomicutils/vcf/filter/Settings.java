/*
 * Immutable holder for the data-row batch size; the nested builder takes the size in its
 * constructor and build copies it into a new Settings.
 */
package edu.fenmeno.genomicutils.vcf.filter;

public class Settings {
	
	private final int batchSize;
	
	private Settings(SettingsBuilder builder) {
		batchSize = builder.batchSize;
	}
	
	public int getBatchSize() {
		return batchSize;
	}

	public static class SettingsBuilder {
		
		private final int batchSize;

		public SettingsBuilder(int batchSize) {
			this.batchSize = batchSize;
		}
		
		public Settings build() {
			return new Settings(this);
		}
		
	}

}
