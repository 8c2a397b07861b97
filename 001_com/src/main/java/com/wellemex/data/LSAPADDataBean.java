/*
 * Response shape for an ad query: a text ret code and retInfo message alongside a list of result
 * entries. Each ResultBean describes one ad with its timing, source, url, ranking values and a
 * ContentEntity that holds ids and three lists of monitoring URLs. These types only store values;
 * nothing here parses, checks or sorts them.
 */
package com.wellemex.data;

import java.util.List;

public class LSAPADDataBean {
    /**
     * Stays null until setResult is called; no empty list is created by default.
     */
    private List<ResultBean> result;
    /**
     * Kept as a string, so callers compare it as text, as in RMACInfo; SDKUpdateInfo uses an int
     * instead.
     */
    private String ret;
    private String retInfo;

    public List<ResultBean> getResult() {
        return result;
    }

    public String getRet() {
        return ret;
    }

    public String getRetInfo() {
        return retInfo;
    }

    public void setResult(List<ResultBean> result) {
        this.result = result;
    }

    public void setRet(String ret) {
        this.ret = ret;
    }

    public void setRetInfo(String retInfo) {
        this.retInfo = retInfo;
    }

    /**
     * A non-static inner class, so each instance needs an enclosing LSAPADDataBean, as in bean.new
     * ResultBean(). Any code that builds instances must be able to supply that outer object.
     */
    public class ResultBean {
        private String endTime;
        private String eventID;
        private String index;
        /**
         * notice and weight are ints and score is a double, so unset values read as 0 or 0.0
         * rather than null.
         */
        private int notice;
        private String paramsInfo;
        private String path;
        private double score;
        private String src;
        /**
         * Start and end times are plain strings; no format is enforced or parsed here.
         */
        private String startTime;
        private String title;
        private String type;
        private String url;
        private int weight;
        private ContentEntity content;

        /**
         * Also non-static, so it is tied to an enclosing ResultBean, which is in turn tied to an
         * LSAPADDataBean.
         */
        public class ContentEntity {
            private String deal_id;
            /**
             * The same three URL lists appear in ADDataSerializable.ListDTO, where this third one
             * is named monitorUrl; copying between the two types must map monitor_url to
             * monitorUrl.
             */
            private List<String> monitor_middle_url;
            private List<String> monitor_over_url;
            private List<String> monitor_url;
            private String response_id;
            /**
             * seat_id is an int, while deal_id and response_id are strings.
             */
            private int seat_id;

            public String getDeal_id() {
                return this.deal_id;
            }

            public List<String> getMonitor_middle_url() {
                return this.monitor_middle_url;
            }

            public List<String> getMonitor_over_url() {
                return this.monitor_over_url;
            }

            public List<String> getMonitor_url() {
                return this.monitor_url;
            }

            public String getResponse_id() {
                return this.response_id;
            }

            public int getSeat_id() {
                return this.seat_id;
            }

            public void setDeal_id(String str) {
                this.deal_id = str;
            }

            public void setMonitor_middle_url(List<String> list) {
                this.monitor_middle_url = list;
            }

            public void setMonitor_over_url(List<String> list) {
                this.monitor_over_url = list;
            }

            public void setMonitor_url(List<String> list) {
                this.monitor_url = list;
            }

            public void setResponse_id(String str) {
                this.response_id = str;
            }

            public void setSeat_id(int i) {
                this.seat_id = i;
            }
        }

        /**
         * Explicit no-argument constructor; as an inner class it still receives the enclosing
         * instance implicitly.
         */
        public ResultBean() {
        }

        public ContentEntity getContent() {
            return this.content;
        }

        public String getEndTime() {
            return this.endTime;
        }

        public String getEventID() {
            return this.eventID;
        }

        public String getIndex() {
            return this.index;
        }

        public int getNotice() {
            return this.notice;
        }

        public String getParamsInfo() {
            return this.paramsInfo;
        }

        public String getPath() {
            return this.path;
        }

        public double getScore() {
            return this.score;
        }

        public String getSrc() {
            return this.src;
        }

        public String getStartTime() {
            return this.startTime;
        }

        public String getTitle() {
            return this.title;
        }

        public String getType() {
            return this.type;
        }

        public String getUrl() {
            return this.url;
        }

        public int getWeight() {
            return this.weight;
        }

        public void setContent(ContentEntity contentEntity) {
            this.content = contentEntity;
        }

        public void setEndTime(String str) {
            this.endTime = str;
        }

        public void setEventID(String str) {
            this.eventID = str;
        }

        public void setIndex(String str) {
            this.index = str;
        }

        public void setNotice(int i) {
            this.notice = i;
        }

        public void setParamsInfo(String str) {
            this.paramsInfo = str;
        }

        public void setPath(String str) {
            this.path = str;
        }

        public void setScore(double d) {
            this.score = d;
        }

        public void setSrc(String str) {
            this.src = str;
        }

        public void setStartTime(String str) {
            this.startTime = str;
        }

        public void setTitle(String str) {
            this.title = str;
        }

        public void setType(String str) {
            this.type = str;
        }

        public void setUrl(String str) {
            this.url = str;
        }

        public void setWeight(int i) {
            this.weight = i;
        }
    }
}
