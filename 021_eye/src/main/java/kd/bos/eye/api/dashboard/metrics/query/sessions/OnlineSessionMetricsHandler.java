/*
 * Reports the number of online sessions, split into web and mobile, as an HTML table for a text
 * dashboard widget. query reads per-account counters from the distributed cache region
 * "customRegion" for every account of the current environment. It sums them by channel and fills
 * the counts into ONLINE_TEMPLATE.
 */
package kd.bos.eye.api.dashboard.metrics.query.sessions;

import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.eye.api.dashboard.metrics.base.TextChartData;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsCondition;
import kd.bos.eye.api.dashboard.metrics.impl.IMetricsEsDaoImpl;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;

/**
 * <pre>
 *     在线会话数指标，用于获取在线的Session数量
 * </pre>
 */
public class OnlineSessionMetricsHandler implements IMetricsData {

    public static final String ONLINE_NUM_ANY = "svc:login:onlineUserNum:any";

    public static final String ONLINE_NUM_WEB = "svc:login:onlineUserNum:web";
    public static final String ONLINE_NUM_MOBILE = "svc:login:onlineUserNum:mobile";

    /**
     * query replaces the placeholders totalCount, webCount, mobileCount and fontSizeValue with the
     * computed counts and a fixed 25px font size.
     */
    private static final String ONLINE_TEMPLATE ="<table style='width:100%;text-align: center;font-size:18px'>"
            +"<tr><th style='text-align: center'>总量</th><th style='text-align: center'>WEB</th><th style='text-align: center'>Mobile</th></tr>"
            +"<tr style='font-size:fontSizeValue'><td style='color:green;font-weight:bold'>totalCount</td><td style='color:green;font-weight:bold'>webCount</td><td style='color:green;font-weight:bold'>mobileCount</td></tr>"
            +"</table>";

    private static final String ONLINE_METRICS_PRE = "kd.metrics.onlineSession.";

    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");

    @Override
    public TextChartData query(BaseQueryParameter parameter) {
        TextChartData textChartData =  new TextChartData();
        new IMetricsEsDaoImpl();
        MetricsCondition condition = new MetricsCondition();
        condition.setRealDelayTime(60);
        List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
        int totalSession = 0 ;
        int webSession = 0 ;
        int mobileSession = 0 ;
        // Counters are keyed per account as the prefix, an underscore and the account ID. A
        // missing entry or the text "null" adds nothing, while any other non-numeric value makes
        // Integer.parseInt throw out of query.
        for (Account account: accounts) {
            Object web = CACHE.get(ONLINE_NUM_WEB+ "_" + account.getAccountId());
            if(web!= null && !"null".equals(web)){
                webSession = webSession + Integer.parseInt(String.valueOf(web));
            }
            Object mobile = CACHE.get(ONLINE_NUM_MOBILE+ "_" + account.getAccountId());
            if(mobile!= null && !"null".equals(mobile)){
                mobileSession = mobileSession + Integer.parseInt(String.valueOf(mobile));
            }
        }
        // The total is the sum of the two channels. For example, two accounts with web counts 3
        // and 5 and mobile counts 1 and 0 give web 8, mobile 1 and total 9.
        totalSession = webSession + mobileSession;
        String  fontSize = "25px";
        String dataText = ONLINE_TEMPLATE.replaceAll("totalCount",String.valueOf(totalSession))
                .replaceAll("webCount",String.valueOf(webSession))
                .replaceAll("mobileCount",String.valueOf(mobileSession))
                .replaceAll("fontSizeValue",fontSize);
        textChartData.setText(dataText);
        // The cells hold plain counts, so the unit is left empty.
        textChartData.setUnit("");
        return  textChartData;
    }
}
