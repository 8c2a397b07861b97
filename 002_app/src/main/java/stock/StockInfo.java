/*
 * Holds one stock quote as text fields, which StockUtil fills from the network reply. The
 * constructor gives every field a placeholder value, so nothing is null before a quote arrives.
 */
package stock;

public class StockInfo {
	public String marketPrefix;
	public String stockName;
	public String stockCode;
	public String tradeDate;
	public String tradeTime;
	public String tradeSeconds;
	public String currentPrice;
	public String openPrice;
	public String prevClose;
	public String highPrice;
	public String lowPrice;
	public String volume;
	public String turnover;

	public StockInfo() {
		marketPrefix = "";
		stockName = "股票名称";
		stockCode = "0000";
		tradeDate = "2018-1-1";
		tradeTime = "15:00";
		tradeSeconds = "00";
		currentPrice = "0.00";
		openPrice = "0.00";
		prevClose = "0.00";
		highPrice = "0.00";
		lowPrice = "0.00";
		volume = "0";
		turnover = "0.00";

	}
}
