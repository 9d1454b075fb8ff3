package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Catches the SMS with the activation PIN. The first group of exactly 4 digits in the message is
 * sent to the handler as arg1 4 with the PIN in "MessageText". A message without such a group is
 * ignored.
 */
public class SmsReceiver extends BroadcastReceiver {
    private static final Pattern PIN_PATTERN = Pattern.compile("(?<!\\d)\\d{4}(?!\\d)");
    private Handler handler;

    public SmsReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) return;
        Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
        if (pdus == null) return;
        // A long SMS arrives in several parts; they are joined before the PIN is looked for.
        StringBuilder text = new StringBuilder();
        for (Object pdu : pdus) {
            SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);
            if (sms != null && sms.getMessageBody() != null) {
                text.append(sms.getMessageBody());
            }
        }
        Matcher matcher = PIN_PATTERN.matcher(text);
        if (!matcher.find()) {
            Log.d("iTaxi", "SMS without PIN");
            return;
        }
        Message msg = handler.obtainMessage();
        msg.arg1 = 4;
        Bundle b = new Bundle();
        b.putString("MessageText", matcher.group());
        msg.setData(b);
        handler.sendMessage(msg);
    }
}
