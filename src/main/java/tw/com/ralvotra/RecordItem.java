package tw.com.ralvotra;

import java.io.Serializable;

/**
 * One reading record kept in record.bin until the bookcase uploads it. Times are
 * yyyyMMddHHmmss digits.
 */
public class RecordItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String book_id;
    public String mode;
    public String lesson;
    public int func_1, func_2, func_3, func_4, func_5, func_6, func_7, func_8, func_9;
    public int func_10, func_11, func_12, func_13, func_14, func_15, func_16, func_17, func_18;
    public long begin_time;
    public long entry_time;
    public int total_read_time;
    public int total_play_time;
}
