/*
 * Base for time rules. It holds a confidence clamped to 0..1 and a positive flag, and predict
 * turns the subclass's match into a verdict.
 */
package com.htc.inteabm.learner;

import com.htc.inteabm.learner.TimeLearner.TimeInfo;

import java.text.SimpleDateFormat;

public abstract class TimeRule {
	private static final float RULE_ENABLE_THRESHOLD = 0.1f;
	
    private float confidence;
    private boolean isPositive;
    protected SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM/dd HH:mm");
    
    protected TimeRule(boolean isPositive, float confidence) {
    	this.isPositive = isPositive;
    	this.setConfidence(confidence);
    }

    public boolean isEnabled() {
    	// A rule whose confidence has fallen below 0.1, for instance after negative scaling, is
    	// skipped in Predict.
    	return confidence >= RULE_ENABLE_THRESHOLD;
    }
    
    public void changeConfidence(float rate) {
    	setConfidence(confidence*rate);
    }
    
    public void setConfidence(float confidence) {
    	this.confidence = confidence;
    	
    	if (this.confidence > 1.0f)
    		this.confidence = 1.0f;
    	else if (this.confidence < 0.0f)
    		this.confidence = 0.0f;
    }
    
    public float getConfidence() {
    	return confidence;
    }
    
    public boolean predict(TimeInfo info) {
    	// A positive rule returns match; a negative rule returns its inverse.
    	return !(isPositive ^ match(info));
    }
    
    abstract boolean match(TimeInfo timeinfo);
}
