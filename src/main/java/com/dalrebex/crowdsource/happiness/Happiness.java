package com.dalrebex.crowdsource.happiness;

import com.dalrebex.crowdsource.data.CrowdSourcedData;

/**
 * The Class Happiness
 * 
 * Wrapper for @link{HappinessLevel} object to send as CrowdSourcedData.
 * 
 */
public class Happiness extends CrowdSourcedData<Station, HappinessLevel> {

}
