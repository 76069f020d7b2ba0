// Stand-in for the Kingdee Cosmic platform (kd.bos): how a scheduled job runs.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
