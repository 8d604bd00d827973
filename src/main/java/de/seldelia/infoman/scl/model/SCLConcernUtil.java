/*
 * Builds a new SCLConcern from a response, copying the response's id as the response id, its
 * usable flag and its concern level; the question id and the concern id stay 0.
 */
package de.seldelia.infoman.scl.model;

/**
 * Stateless helper class.
 *
 */
public class SCLConcernUtil
{
	public static SCLConcern createConcern(SCLResponse sclResponse)
	{
		SCLConcern concern = new SCLConcern();
		concern.setSclResponseId(sclResponse.getId());
		concern.setUsable(sclResponse.isUsable());
		concern.concernLevel = sclResponse.getConcernLevel();
		return concern;
	}

}
