echo script says hi
