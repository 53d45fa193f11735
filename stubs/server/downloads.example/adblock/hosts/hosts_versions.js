{"adblock":2,"pornblock":1,"riskblock":1,"casinoblock":1}
