package com.drarorex.sensemobils.management.cams.datapresentation.decoding;

/**
 * Simple interface for class objects that process data
 *
 */
public interface Processor<ProcessParames, Data, Result> {

	/**
	 * Do the actual processing
	 *
	 * @param data Input data
	 * @return Result
	 */
	public Result process(final Data data);

}
