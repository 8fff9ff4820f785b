/*
 * Holds one lottery draw result: rank, award, prize id, info and gift.
 */
package com.alnolia.phone.data.lucky.price;

import java.io.Serializable;

/**
 * 摇奖抽奖信息.
 * @ClassName: PriceLottery
 * 
 */
public class PriceLottery implements Serializable{
    public int rank;
    public String award;
    public String prizeid;
    public String info;
    public String gift;
    
    
    /**
     * For rank 1 and award "A" the output starts "[award = A]".
     */
    @Override
    public String toString() {
        return "[award = "+award+"] [prizeid = "+prizeid+"] [rank = "+rank+"] [gift = "+gift+"]";
    }
}
