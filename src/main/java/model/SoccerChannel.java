package model;

/**
 * One match of the soccer schedule. Times are epoch seconds; start is 0 when only the kickoff is
 * known.
 */
public class SoccerChannel {
    String logoId;
    String channelName;
    /**
     * A start of 0 means none is known; use kickoffTime then.
     */
    long startTime;
    long stopTime;
    long kickoffTime;
    String competitionIcon;
    String competitionName;
    String title;
    /**
     * reserved is not a constructor argument: it starts false and only setReserved changes it.
     */
    boolean reserved;

    public SoccerChannel(String logoId, String channelName, long startTime, long stopTime, long kickoffTime,
                         String competitionIcon, String competitionName, String title) {
        this.logoId = logoId;
        this.channelName = channelName;
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.kickoffTime = kickoffTime;
        this.competitionIcon = competitionIcon;
        this.competitionName = competitionName;
        this.title = title;
    }

    /** The logo name of the channel that shows the match, which is its iptvlist.sc. */
    public String getLogoId() { return logoId; }
    public String getChannelName() { return channelName; }
    public long getStartTime() { return startTime; }
    public long getStopTime() { return stopTime; }
    public long getKickoffTime() { return kickoffTime; }
    public String getCompetitionIcon() { return competitionIcon; }
    public String getCompetitionName() { return competitionName; }
    public String getTitle() { return title; }
    public boolean isReserved() { return reserved; }
    public void setReserved(boolean reserved) { this.reserved = reserved; }
}
