/*
 * Collects Happiness votes and caches summary figures for them: the integer average level, a count
 * for each description, the most voted description and its level. The constructor, addVotes and
 * addVote each append and then call computeValues, so the getters only read cached fields.
 */
package com.dalrebex.crowdsource.happiness;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class HappinessVote {
	Vector<Happiness> votes = new Vector<Happiness>();
	int avgLevel;
	String mostVotedLevelDescr = "";
	int mostVotedLevel = 0; 
	int nbMostVoted = 0;
	long timestamp;
	HashMap<String, Integer> totalVotes = new HashMap<String, Integer>();
	
	
	public HappinessVote(Happiness[] votes) {
		// The timestamp is set once, at construction; adding votes later does not change it.
		timestamp = System.currentTimeMillis();
		if (votes != null)
		for(Happiness vote : votes) {
			this.votes.add(vote);
		}		
		
		computeValues();
	}
	
	
	public void addVotes(List<Happiness> newVotes) {
		if (newVotes==null)			
			return;
		
		for(Happiness vote : newVotes) {
			this.votes.add(vote);
		}		
		computeValues();
		
		
	}
	
	
	public void addVote(Happiness vote) {
		if (vote==null) // avoid illegal vote to be added
			return;
		
		this.votes.add(vote);		
		computeValues();
		
		
	}
	
	
	private synchronized void computeValues() {
		totalVotes = new HashMap<String, Integer>();// reset totalvotes
		avgLevel = 0;
		for(Happiness vote : votes) {
			avgLevel += vote.getCrowdSourcedValue().getLevel();
		}
		// With no votes the average stays 0, which avoids dividing by zero.
		if (votes.size()==0) {
			avgLevel=0;
		}
		else {
			// Integer division truncates, e.g. levels 3, 4 and 4 sum to 11, and 11 / 3 gives 3.
			avgLevel = avgLevel/votes.size();
		}
		for(Happiness vote : votes) {
						
			
			if (totalVotes.containsKey(vote.getCrowdSourcedValue().getDescription())) {
				// if already one = just increment
				Integer value = totalVotes.get(vote.getCrowdSourcedValue().getDescription());				
				value++;
				totalVotes.put(vote.getCrowdSourcedValue().getDescription(), value);
			}
			else {
				// if none = just put 1
				Integer value = 1;				
				totalVotes.put(vote.getCrowdSourcedValue().getDescription(), value);
				
			}
		}
		
		// Get most voted
		for(String level : totalVotes.keySet()) {
			Integer value = totalVotes.get(level);
			// Only a strictly greater count takes the lead, so on a tie the description reached
			// first in HashMap order is kept.
			if (value > nbMostVoted) {
				nbMostVoted = value;
				mostVotedLevelDescr = level;
			}
		}
		// and corresponding level
		for(Happiness vote : votes) {						
			// The level is taken from the first vote in list order whose description matches.
			if (vote.getCrowdSourcedValue().getDescription().equals(mostVotedLevelDescr)) {				
				mostVotedLevel = vote.getCrowdSourcedValue().getLevel();				
				break;
			}
		}	
		
	}


	public long getTimeStamp() {
		return timestamp;
	}
	
	public int getNbVotes() {
		return votes.size();
	}
	
	public int getAverageVote() {
		return avgLevel;
	}


	public int getMostVotedNumber() {
		return nbMostVoted ;
	}
	
	public int getMostVotedLevel() {
		return mostVotedLevel;
	}
	
	public String getMostVotedDescr() {
		return mostVotedLevelDescr;
	}


	

}
