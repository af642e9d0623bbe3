package com.tools.httpapi;

import com.alibaba.fastjson2.JSON;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@SpringBootApplication
@RestController
public class HttpapiApplication {

    static String appStatus = null;
    static String myConsul = null;
    public static void main(String[] args) throws Exception {
        String myVMConsul = System.getProperty("consul");
        System.out.println(myVMConsul);
        //Check the -Dconsul exists or not
        if( myVMConsul == null){
            myConsul = "http://10.5.20.35:8500/v1/agent/services";
        }else{
            myConsul = "http://" + myVMConsul + "/v1/agent/services";
        }
        SpringApplication.run(HttpapiApplication.class, args);
        // checkStatus() loops forever, so main never returns after the server starts; nothing may
        // be placed after this call.
        checkStatus();
    }

    @RequestMapping("/**")
    public ResponseEntity<String> handle() {
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.set("Content-type","text/plain; version=0.0.4; charset=utf-8");
        // Serves the text from the last poll that found at least one checked service; before that
        // the body is null.
        return new ResponseEntity<String>(appStatus, responseHeaders, HttpStatus.OK);
    }

    public static void checkStatus() throws Exception{
        // CallerRunsPolicy makes the polling thread run the check itself when 3 threads are busy
        // and the 10-slot queue is full, so no check is ever rejected.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(2, 3, 3, TimeUnit.SECONDS, new ArrayBlockingQueue<>(10), Executors.defaultThreadFactory(), new ThreadPoolExecutor.CallerRunsPolicy());
        while(true){
            try{
                //Get the current services from Consul
                RestTemplate restTemplate = RestTemplateUtil.getRestTemplate();
                ResponseEntity<String> response = restTemplate.getForEntity(myConsul,String.class);
                String pollStatus = null;
                //Services whose ID contains "app": use their Address and Port
                Future<String> myFuture = null;
                for ( final Object value : JSON.parseObject(response.getBody(), HashMap.class).values()){
                    HashMap valueMap = JSON.parseObject(value.toString(), HashMap.class);
                    if(String.valueOf(valueMap.get("ID")).contains("app")){
                        //Check App Service Status
                        //Only services whose Meta mentions "health" are checked at /actuator/health
                        if(String.valueOf(valueMap.get("Meta")).contains("health")){
                            myFuture = threadPoolExecutor.submit(new GetHTTPStatus(valueMap.get("Address").toString(),valueMap.get("Port").toString(),"/actuator/health",valueMap.get("ID").toString()));
                            if(pollStatus == null){
                                // Waiting on each future right after submitting makes the checks run
                                // one at a time, in the parsed HashMap's order (not Consul's).
                                pollStatus = myFuture.get();
                            }else{
                                pollStatus = pollStatus + "\n" + myFuture.get();
                            }
                        }
                    }
                }
                //Reset data
                if(pollStatus != null){
                    // Dots are replaced so the ID forms a valid metric name, e.g. "app_status_web.1 1"
                    // becomes "app_status_web_1 1".
                    appStatus = pollStatus.replace(".","_");
                }
            }catch (Exception ex){
                // Consul unreachable, an error status or a bad body: this poll is skipped, the text from
                // the last good poll stays, and the next poll tries again.
                ex.printStackTrace();
            }
            TimeUnit.SECONDS.sleep(10);
        }
    }

}
